package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.server.transactiontrace.CEMBusinessTransactionTraceFilter;

/**
 * Told when trace filters for business transactions are created and removed.
 */
public interface ICEMFilterListener
{
	public void cemFilterCreated(CEMBusinessTransactionTraceFilter cemFilter);

	public void cemFilterCreated(CEMBusinessTransactionTraceFilter[] cemFilters);

	public void cemFilterRemoved(CEMBusinessTransactionTraceFilter cemFilter);

	public void cemFilterRemoved(CEMBusinessTransactionTraceFilter[] cemFilters);
}
