package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

/**
 * Told when the filters of the transaction trace sessions change.
 */
public interface ITransactionTraceFilterChangeListener {

	void sessionFilterAdd(ITransactionTraceFilter filter);

	void sessionFilterRemove(ITransactionTraceFilter filter);

	/**
	 * All session filters were removed.
	 */
	void sessionFilterReset();
}
