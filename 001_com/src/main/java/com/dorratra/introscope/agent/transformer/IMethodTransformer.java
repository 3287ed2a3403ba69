package com.dorratra.introscope.agent.transformer;

import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * A transformer that works on single methods.
 */
public interface IMethodTransformer
{
	/**
	 * @param modeledClass the class of the method
	 * @param modeledMethod the method
	 * @param methodBytes the byte code of the method
	 * @param contextCallback extra context of the caller
	 * @return the new byte code, or null to leave the method as it is
	 * @throws IllegalClassFormatException if the byte code is not valid
	 */
	public byte[] transform(IModeledClass modeledClass, IModeledMethod modeledMethod, byte[] methodBytes, Object contextCallback)
		throws IllegalClassFormatException;
}
