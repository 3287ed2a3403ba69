/*
 * Reports an error when a traced method ends by throwing, and records no metric of its own. At
 * finish, if the invocation threw, a message is built from the formatted resource and the fetched
 * error text. If the error qualifies for the current transaction and the virtual stack has a top
 * element, the error repository, upstream error metric, snapshot and transaction decoration are
 * all updated. The snapshot and decoration use that top element, not this invocation.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 *	Report an error when an exception is seen at the end of the trace.
 */
public class LegacyCompatibleErrorReportingTracer extends com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory
{

    public LegacyCompatibleErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification pi, Object sampleCalleeObj)
	{
		super(agent, parameters, pi, sampleCalleeObj);
    }
    
	public void ITracer_startTrace(int key, InvocationData id)
	{
		// Meaningless for an Error calculator
	}

	/**
	 * A normal return does nothing, because only a thrown exception is checked.
	 */
	public void ITracer_finishTrace(int key, InvocationData id)
    {
		if (id.hasInvocationThrownException())
        {			
        	Throwable exc = id.getInvocationThrownException();
			String errorMessage = buildErrorMessage(id);             	
			// The peek can return null when nothing is on the virtual stack, and the condition
			// below then skips all reporting.
			IStackElement topOfStackElement = VirtualStack.peek();
			
        	// Qualification is evaluated before the null check, so it runs even when the stack is
        	// empty.
        	if ((ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), exc, errorMessage)) && (topOfStackElement != null))
        	{
				ErrorFeature.createAndUpdateErrorRepository(getFormattedName(), getDataAccumulatorFactory(), id, getAgent());
				ErrorFeature.incrementUpstreamErrorMetric(id);			
				ErrorFeature.constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(id, errorMessage, getAgent(), topOfStackElement);			
				ErrorFeature.decorateTransactionsWithErrorOnOtherStackElement(id, errorMessage, topOfStackElement);
        	}
		}
    }

    private String buildErrorMessage(InvocationData id)
    {
        return getFormattedResource() + ":" + ErrorFeature.fetchErrorMessage(id);
    }

	/**
	 * No data accumulator is created for the formatted metric name, so the only output is the
	 * error reporting in finishTrace.
	 */
	protected IDataAccumulator createDataAccumulator(String formattedMetricName)
    {
		return null;
	} 
	
}
