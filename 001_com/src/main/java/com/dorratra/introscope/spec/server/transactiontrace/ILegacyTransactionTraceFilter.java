package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * Marks a fail-fast filter that still decides on the finished trace, as filters did before.
 */
public interface ILegacyTransactionTraceFilter {
}
