package com.dorratra.isengard.messageprimitives.service;

/**
 * Thrown when the security groups of a service do not admit the calling hub. It is unchecked: a
 * client for a service address is made in many places that cannot handle a refusal.
 */
public class IllegalServiceAccessException extends RuntimeException {
	private static final long serialVersionUID = 3480734935497036431L;

	public IllegalServiceAccessException(String message) {
		super(message);
	}

	public IllegalServiceAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
