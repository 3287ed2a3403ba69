package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * A filter written outside the agent, made from a map of parameters.
 */
public interface ICustomTransactionTraceFilter extends ITransactionTraceFilter {
}
