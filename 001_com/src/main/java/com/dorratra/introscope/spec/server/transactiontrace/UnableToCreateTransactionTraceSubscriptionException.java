package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when the server cannot subscribe the client to the transaction traces asked for.
 */
public class UnableToCreateTransactionTraceSubscriptionException extends TransactionTraceException {

	private static final long serialVersionUID = 1L;

	public UnableToCreateTransactionTraceSubscriptionException(ILocalizableMessage userMessage) {
		super(userMessage);
	}

	public UnableToCreateTransactionTraceSubscriptionException(String internalMessage, ILocalizableMessage userMessage) {
		super(internalMessage, userMessage);
	}
}
