package com.dorratra.isengard.postofficehub.link.net;


/**
 * Thrown when the SSL context of a socket factory cannot be built from its settings.
 */
public class SSLInitializationException extends RuntimeException {
	private static final long serialVersionUID = -8474186045313580861L;

	public SSLInitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
