package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a message service cannot be looked up or may not be used.
 */
public class ServiceException extends IsengardException {
	private static final long serialVersionUID = 5327390467712958337L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
