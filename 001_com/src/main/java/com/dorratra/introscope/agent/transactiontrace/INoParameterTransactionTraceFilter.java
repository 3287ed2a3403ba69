package com.dorratra.introscope.agent.transactiontrace;

/**
	Marker interface for transaction trace filters that don't need filter parameters.
*/
public interface INoParameterTransactionTraceFilter
{
}
