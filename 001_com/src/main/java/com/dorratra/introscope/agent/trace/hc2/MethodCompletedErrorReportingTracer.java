package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 *	Tracer that records an error at the end of the trace.
 */
public class MethodCompletedErrorReportingTracer extends ASingleInstanceTracerFactory implements ICacheableInvocationDataTracerFactory
{

    private final ReentrancyLevel fReentrancyLevel;

    public MethodCompletedErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification pi, Object sampleCalleeObj)
	{
		super(agent, parameters, pi, sampleCalleeObj);
		// Computed once from the configuration, with kNone as the default.
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    }

	public void ITracer_startTrace(int key, InvocationData id)
	{
		// Pass
	}

	public void ITracer_finishTrace(int key, InvocationData id)
    {
		doFinishTrace(key, id);
    }
	
    protected void doFinishTrace(int key, InvocationData id)
    {
        // Construct the error message first so it can be used by all sections below. 
        String errMsg = constructErrorMessage(id);
        
        /*********************************************************************
         *  Error qualifies for this transaction 
         *      Record the error metric and add error decoration
         *********************************************************************/
        
        if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, errMsg))
        {
            // Add error explicitly to transaction trace since there is no exception.
            decorateTransactionTraceWithErrorData(id, errMsg);
            
            // Look at the top of the stack
            IStackElement topOfStackElement = id.getVirtualCursor().getTopOfStack();
            
            //
            // Increment the error metrics and send the error snapshot.
            // ==> The element used depends on whether this invocation is the top of the stack.
            //
            if (topOfStackElement != id)
            {
                // Report against the top of stack element. No exception is passed with the snapshot.
                incrementErrorMetric(topOfStackElement);
                // The overload taking a Throwable is used with null, so the snapshot is built for
                // the top element rather than this invocation.
                constructAndSendErrorSnapshot(topOfStackElement, null, errMsg);
            }
            else
            {
              // This invocation is the top of the stack.  
              incrementErrorMetric(id);
              constructAndSendErrorSnapshot(id, errMsg);
            }
            
            // The invocation's own error count rises whichever element received the metric.
            id.incrementErrorMetric();
        }
    

        /************************************************************************
         *   If the "ownmetric" parameter is set (default true) 
         *      Add the tracer's own error metric.
         ************************************************************************/
        
        if (calculateBooleanParameter("ownmetric", true))
        {
            // Evaluated separately from the transaction error above, so it can be recorded even
            // when that one did not qualify.
            createOwnMetricError(id);
        }
        
    }
    
    
    private void createOwnMetricError(InvocationData id)
    {
        // This message has no component prefix, so qualification may differ from the check on
        // errMsg.
        String errorMessage = constructErrorMessageFromProbeInfo(id);
        //
        //  See if this error qualifies given the current id.
        //
        if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, errorMessage))
        {
            String name = formatParameterizedName(id);
            try {
                // Adds one incident per qualifying call. If the name already holds a different
                // metric type, the ESEException leads to an assertion failure and no count is
                // added.
                getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
            } catch (ESEException e) {
                Assertion.wilyFail("Metric type conflict");
            }
        }
    }


    protected void decorateTransactionTraceWithErrorData(InvocationData id, String errMsg)
    {
        ErrorFeature.decorateTransactionsWithError(id, errMsg);
    }
    

    protected void incrementErrorMetric(IStackElement id)
    {
        ErrorFeature.incrementErrorMetric(id);
    }
    
    protected String constructErrorMessage(InvocationData id)
    {
        String errorMessage = constructErrorMessageFromProbeInfo(id);
        // With component "C", resource "R", class "p.K" and method "m", the message is "C: R:
        // p.K.m was called". With no blame point it is "R: p.K.m was called".
        String component = getComponentNameOfLastBlamePoint(id);    
        if (component != null)
        {
            return (component + ": " + errorMessage);
        }
        return errorMessage;
    }


    private String constructErrorMessageFromProbeInfo(InvocationData id)
    {
        ProbeIdentification currentProbe = id.getProbeInformation().getProbeIdentification();
        String errorMessage = getFormattedResource() + ": " + currentProbe.getRuntimeFullClassName() + '.' + currentProbe.getProbeMethodName() +
                " was called";
        return errorMessage;
    }
    
    
    protected void constructAndSendErrorSnapshot(InvocationData id, String errMsg)
    {
        
        //   Construct the error snapshot
        ErrorFeature.constructAndSendErrorSnapshotToServer(id, errMsg, getAgent());
    }

    protected void constructAndSendErrorSnapshot(IStackElement topElement, Throwable exc, String errMsg)
    {
        //   Construct the error snapshot
        ErrorFeature.constructAndSendErrorSnapshotToServer(topElement, exc, errMsg, getAgent());
    }

    public String getComponentNameOfLastBlamePoint(InvocationData id)
    {
        String component = null;
        ITracer[] tracers;
        
        tracers = id.getTracersByType(null);
        // Searches from the highest index down. The first blame-point tracer with a non-null
        // component name wins; entries with null names are skipped. Returns null if none is found.
        for (int i = tracers.length - 1; i >= 0; i--)
        {
            if (tracers[i] != null)
            {
                // Both the hc2 and the base BlamePointTracer classes count as blame points.
                if (tracers[i] instanceof com.dorratra.introscope.agent.trace.hc2.BlamePointTracer || 
                    tracers[i] instanceof com.dorratra.introscope.agent.trace.BlamePointTracer)
                {
                    component = id.getComponentNameAt(i);
                    if (component != null)
                    {
                        return component;
                    }
                }
            }
        }
        
        return component;
    }
    
    //  ****************************
    //  ***   Factory Methods    ***
    //  ****************************

	public boolean ITracerFactory_isShutoff()
    {
		// This factory is never shut off.
		return false;
    }
	
 	public boolean canCacheInvocationData()
    {
		return true;
    }
 	
 	public boolean canCacheTracerInstances()
    {
		return true;
    }
 	
    public boolean canCacheComponentNames()
	{
		return true;
	}
    
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
		return fReentrancyLevel;
    }

}
