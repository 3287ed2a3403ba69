package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.Map;

/**
 * A fail-fast filter that keeps its progress for one transaction in a state object, so one filter
 * can serve many transactions at once.
 */
public interface IStatefulTransactionTraceFilter extends IFailFastTransactionTraceFilter {

	/**
	 * A fresh state for a transaction; the given object may be reused for it.
	 */
	Object initializeFilterState(Object reusableStatusObject);

	Boolean shouldCollectHead(Map parameters, Object state);

	boolean shouldCollectFinal(Object state);
}
