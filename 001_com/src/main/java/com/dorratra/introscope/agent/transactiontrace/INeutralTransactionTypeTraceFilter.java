package com.dorratra.introscope.agent.transactiontrace;

/**
 * Marks a filter whose match keeps the trace without giving it a type of its own.
 */
public interface INeutralTransactionTypeTraceFilter {
}
