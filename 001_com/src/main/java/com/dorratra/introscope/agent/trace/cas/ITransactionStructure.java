package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.transactiontrace.ITransactionEventListener;

/**
 * The transaction structure as its event listeners see it.
 */
public interface ITransactionStructure {

	/**
	 * Adds a listener that is told about every transaction from now on.
	 */
	void registerTxnEventListener(ITransactionEventListener listener);
}
