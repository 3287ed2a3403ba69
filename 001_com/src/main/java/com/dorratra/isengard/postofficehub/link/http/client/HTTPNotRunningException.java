package com.dorratra.isengard.postofficehub.link.http.client;

import java.io.IOException;

/**
 * Exception class that indicates that the HTTP server cannot be reached (or in
 * the case when the HTTP-link cannot be established).
 */

public class HTTPNotRunningException extends IOException {

	/**
	 * This class extends IOException, so callers catching IOException also catch it. The serial
	 * version is fixed for serialization.
	 */
	private static final long serialVersionUID = 1942733250296796046L;

	/**
	 * Creates the HTTP not running exception.
	 * 
	 * @param message
	 *            the message describing the exception.
	 * @param cause
	 *            a chained cause.
	 */
	public HTTPNotRunningException(String message, Throwable cause) {
		super( message, cause );
	}

	/**
	 * Creates the HTTP not running exception.
	 * 
	 * @param message
	 *            the message describing the exception.
	 */
	public HTTPNotRunningException(String message) {
		super( message );
	}

}
