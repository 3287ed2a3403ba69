package com.dorratra.isengard.message;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Thrown when a message cannot be sent or delivered: the sending mailbox or its post office is
 * closed, no route leads to the destination, or the reply to a call came back undeliverable.
 */
public class MessageUndeliverableException extends ConnectionException {
	private static final long serialVersionUID = -3317402581265120761L;

	public MessageUndeliverableException(String message) {
		super(message);
	}

	public MessageUndeliverableException(String message, Throwable cause) {
		super(message, cause);
	}
}
