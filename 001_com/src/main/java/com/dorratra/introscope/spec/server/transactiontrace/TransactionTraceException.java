package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A transaction trace session or filter could not be set up or read.
 */
public class TransactionTraceException extends ESEException {

	private static final long serialVersionUID = 1L;

	public TransactionTraceException(ILocalizableMessage userMessage) {
		super(userMessage);
	}

	public TransactionTraceException(String internalMessage, ILocalizableMessage userMessage) {
		super(internalMessage, userMessage);
	}
}
