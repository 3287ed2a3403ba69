package com.dorratra.introscope.spec.server.transactiontrace;

public final class MatchAllTransactionSubscriptionFilter implements
		ITransactionSubscriptionFilter {

	/**
	 * Passes every trace, even a null rootTransactionData, since the argument is never read.
	 */
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData rootTransactionData) { 
		// implements match-all return for this filter type
		return true;
	}	//ITransactionTraceFilter_passesFilter()

	
}	//class MatchAllTransactionSubscriptionFilter
