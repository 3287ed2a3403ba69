package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/**
 * Takes the finished transaction traces.
 */
public interface ITransactionTraceListener {

	/**
	 * @param root
	 *            the outermost component of the trace, with the called components below it
	 */
	void ITransactionTraceListener_reportTransaction(TransactionComponentData root);
}
