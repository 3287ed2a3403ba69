package com.dorratra.introscope.agent.trace.biz.trx;

import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * A tracer of business transactions: it adds the parameters of the business transaction
 * definition that an invocation matched to its blame component.
 */
public interface IBizTrxTracer
{
	public void addBusinessDefinitionParameters(InvocationData data);
}
