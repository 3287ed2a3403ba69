package com.dorratra.isengard.messageprimitives.service;


/**
 * Thrown by the service look-up when the service found denies access to the calling hub; the cause is
 * the IllegalServiceAccessException of the client.
 */
public class IllegalAccessException extends ServiceException {
	private static final long serialVersionUID = -5012553214089733309L;

	public IllegalAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
