package com.dorratra.isengard.messageprimitives;


/**
 * Thrown when the reply to a message service call does not arrive within the reply timeout.
 */
public class TimeoutConnectionException extends ConnectionException {
	private static final long serialVersionUID = 8815093946424430161L;

	public TimeoutConnectionException(String message) {
		super(message);
	}
}
