package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.Map;

/**
 * A filter that can decide as early as possible.
 */
public interface IFailFastTransactionTraceFilter extends ITransactionTraceFilter {

	/**
	 * TRUE or FALSE once the head parameters decide; null while the filter cannot decide yet.
	 */
	Boolean shouldCollectHead(Map parameters);

	/**
	 * The decision when no more parameters will come.
	 */
	boolean shouldCollectFinal();
}
