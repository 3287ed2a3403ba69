package com.dorratra.introscope.gcmonitor.instrumentation;

/**
 * A GC monitor operation on the agent's metrics failed; wraps the agent's exception.
 */
public class ApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationException(Throwable cause) {
		super(cause);
	}
}
