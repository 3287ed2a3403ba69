package com.dorratra.introscope.autoprobe.connector;

/**
 * Wrapper exception for exceptions that occur during AutoProbe Connector manipulations.
 */
public class AutoProbeConnectorException extends Exception {
	private static final long serialVersionUID = 4247913234794390425L;

	/**
	 * Constructor method for the AutoProbeConnectorException object
	 * 
	 * @param message
	 *            the detail message
	 */
	public AutoProbeConnectorException(String message) {
		// This carries only a message and no cause, so the stack trace of an underlying failure is
		// not chained.
		super(message);
	}
}
