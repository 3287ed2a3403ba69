package com.dorratra.introscope.agent.trace.cas;

import java.util.List;

/**
 * Gives the transaction trace entries recorded for the current thread's transaction.
 */
public interface ITransactionInstanceListProvider {

	List<ITransactionInstance> getTransactionInstanceList();

	/**
	 * True if the transaction that the given end entry closes is complete and may be harvested.
	 */
	boolean validateTransaction(ITransactionInstance lastEnd);
}
