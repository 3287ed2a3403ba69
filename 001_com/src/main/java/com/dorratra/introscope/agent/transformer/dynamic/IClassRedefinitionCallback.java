package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;

import java.io.ByteArrayInputStream;

/**
 * Told about each class that a redefinition handles.
 */
public interface IClassRedefinitionCallback
{
	/**
	 * @param redefinedClass the class that was redefined
	 * @param oldBytes the bytes of the class before the redefinition
	 */
	public void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream oldBytes);

	/**
	 * @param exception why the class could not be redefined
	 * @param candidate the class
	 * @param oldBytes the bytes of the class
	 */
	public void executeOnUnsupportedOperation(UnsupportedDIOperationException exception, Class candidate, ByteArrayInputStream oldBytes);
}
