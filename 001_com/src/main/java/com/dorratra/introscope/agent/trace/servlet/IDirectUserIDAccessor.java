package com.dorratra.introscope.agent.trace.servlet;

/**
 * Reads the user ID of a request through a request helper, which calls the servlet API directly.
 */
public interface IDirectUserIDAccessor {

	public String IUserIDAccessor_accessUserID(IServletRequestHelper helper, Object request);
}
