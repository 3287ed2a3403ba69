package com.dorratra.isengard.messageprimitives.service;


/**
 * Thrown when no service is bound in the registry under the name looked up.
 */
public class ServiceNotFoundException extends ServiceException {
	private static final long serialVersionUID = -802561270532361475L;

	public ServiceNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
