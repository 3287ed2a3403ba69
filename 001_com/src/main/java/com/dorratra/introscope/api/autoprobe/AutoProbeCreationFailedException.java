package com.dorratra.introscope.api.autoprobe;

/**
 * Thrown when the IntroscopeAutoProbeFactory cannot make an AutoProbe.
 */
public class AutoProbeCreationFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public AutoProbeCreationFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
