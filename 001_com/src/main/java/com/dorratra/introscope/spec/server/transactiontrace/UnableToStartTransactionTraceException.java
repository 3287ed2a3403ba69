package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when the server cannot start the transaction trace session asked for.
 */
public class UnableToStartTransactionTraceException extends TransactionTraceException {

	private static final long serialVersionUID = 1L;

	public UnableToStartTransactionTraceException(ILocalizableMessage userMessage) {
		super(userMessage);
	}

	public UnableToStartTransactionTraceException(String internalMessage, ILocalizableMessage userMessage) {
		super(internalMessage, userMessage);
	}
}
