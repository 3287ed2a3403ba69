package com.dorratra.introscope.agent.trace.servlet;

/**
 * Extension of the generic IServletRequestHelper class for version 3 of the Servlet Specification.
 */
public interface IServlet3RequestHelper extends IServletRequestHelper
{
	/**
	 * Both receive the request as Object, like every other helper method.
	 */
	public boolean isAsyncSupported(Object inRequest);
	public boolean isAsyncStarted(Object inRequest);
}
