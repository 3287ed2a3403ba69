package com.dorratra.introscope.agent.transactiontrace;

/**
 * Marks a filter whose match is a sample: the trace is kept, typed as sampled.
 */
public interface ISamplingTransactionTraceFilter {
}
