package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * Picks the finished traces a subscriber gets.
 */
public interface ITransactionSubscriptionFilter {

	boolean ITransactionTraceFilter_passesFilter(TransactionComponentData rootTransactionData);
}
