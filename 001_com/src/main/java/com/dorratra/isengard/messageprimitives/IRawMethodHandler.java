package com.dorratra.isengard.messageprimitives;

import java.lang.reflect.Method;

/**
 * For receivers of {@link com.dorratra.isengard.messageprimitives.MethodCallMessage} that
 * need to deliver to a method dynamically, and not via the java reflection API.
 */
public interface IRawMethodHandler
{
    /**
     * 
     * @param m the method being called
     * @param version the version of the interface that the method belongs to
     * @param params parameters for the method
     * @return aResult (optional)
     * @throws ConnectionException on a connection error 
     */
	public Object rawMethodHandler(Method m, int version, Object[] params) 
		throws ConnectionException;
}
