package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.Map;

/**
 * A tail filter that can decide from the parameters gathered over the transaction (such as its
 * duration and errors) instead of the whole trace.
 */
public interface ITailParameterTransactionTraceFilter extends ITransactionTraceFilter {

	boolean ITailParameterTransactionTraceFilter_passesFilter(Map parameters);
}
