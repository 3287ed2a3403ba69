package com.dorratra.util.properties.lockable;

import java.util.Map;

/**
 * Told when property changes have been written into a profile file.
 */
public interface IPropertyChangeEventNotifier
{
	/**
	 * @param changedProperties the keys written, with their new values
	 */
	public void propertiesWritten(Map changedProperties);
}
