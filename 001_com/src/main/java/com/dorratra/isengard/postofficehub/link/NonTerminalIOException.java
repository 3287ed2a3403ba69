package com.dorratra.isengard.postofficehub.link;

import java.io.IOException;

/**
 * An I/O failure while reading one message after which the connection can go on reading the next.
 */
public class NonTerminalIOException extends IOException {
	private static final long serialVersionUID = -4890152036712785411L;

	private final boolean fMethodCallResult;

	/**
	 * @param message the description of the failure
	 * @param methodCallResult true if the message that failed to read was the result of a method
	 *            call, so the caller waiting for it must be told
	 */
	public NonTerminalIOException(String message, boolean methodCallResult) {
		super(message);
		fMethodCallResult = methodCallResult;
	}

	/**
	 * @return true if the message that failed to read was the result of a method call
	 */
	public boolean isMethodCallResult() {
		return fMethodCallResult;
	}
}
