/*
 * Unchecked failure of a cursor move; the transaction structure catches it and aborts the
 * transaction.
 */
package com.dorratra.introscope.agent.trace.cas;

public class TransactionTransitionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TransactionTransitionException(String message) {
		super(message);
	}
}
