/*
 * Tracer factory that acts only when a traced method finishes. It builds a message from the
 * formatted resource and the traced object, prefixed with the component name of the nearest blame
 * point when one exists. If the current transaction counts that message as an error, it decorates
 * the trace, raises the error metric and sends a snapshot. It then makes a second, separate check
 * on the message without the prefix and, if that passes, counts one incident under the tracer's
 * parameterized name. The protected hooks let subclasses change the decoration, the metric
 * increment and how snapshots are sent.
 */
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

public class ThisErrorReportingTracer extends ASingleInstanceTracerFactory implements ICacheableInvocationDataTracerFactory
{
	/**
	 * Computed once at construction, starting from kNone, and returned by
	 * ITracerFactory_getReentrancyLevel.
	 */
	private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone) ;
	
	public ThisErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	
	/**
	 * Nothing is recorded when the call starts; all work happens in finishTrace.
	 */
	public void ITracer_startTrace(int traceFrameIndexForTracer, InvocationData invocationData)
	{
		
	}
	
	public void ITracer_finishTrace(int traceFrameIndexForTracer, InvocationData invocationData)
	{
		doFinishTrace(traceFrameIndexForTracer, invocationData) ;
	}
	
	protected void doFinishTrace(int traceFrameIndexForTracer, InvocationData invocationData)
	{
		// construct error metric string
		String errMsg = constructErrorMessage(invocationData) ;
		
		if(ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, errMsg))
		{
			decorateTransactionTraceWithErrorData(invocationData, errMsg) ;
			
			IStackElement topElement = invocationData.getVirtualCursor().getTopOfStack() ;
			
			// Reference comparison. When another element sits on top of the virtual stack, the
			// metric and snapshot go to that element through the overload with a null Throwable;
			// otherwise they go to this invocation.
			if(topElement != invocationData)
			{
				incrementErrorMetric(topElement) ;
				
				constructAndSendErrorSnapshot(topElement, null, errMsg) ;
			}
			else
			{
				incrementErrorMetric(invocationData) ;
				
				constructAndSendErrorSnapshot(invocationData, errMsg) ;
			}
			
      // Runs in both branches, after the hook calls above.
      invocationData.incrementErrorMetric() ;
		}
		
    // independently of the outcome above, record an error metric of our own
    createOwnMetricError(invocationData) ;
	}
  
  // create own metric error using traced object as error metric string
  private void createOwnMetricError(InvocationData invocationData) 
  {
  	// Uses the message without the blame-point prefix, so this check can reach a different result
  	// than the one in doFinishTrace.
  	String errorMessage = constructErrorMessageFromTracedObject(invocationData); 
    if (ErrorFeature.evalErrorQualificationForCurrTxn (getAgent(), null, errorMessage)) {

      String name = formatParameterizedName (invocationData);

      try {
        // One incident per qualifying finish. An ESEException is turned into an assertion failure
        // and is not passed on to the caller.
        getDataAccumulatorFactory ().getLongIntervalCounterDataAccumulator (name)
            .ILongIntervalCounterDataAccumulator_addSingleIncident ();
      }
      catch (ESEException e) {
        Assertion.wilyFail ("Metric type conflict");
      }
    }
  }
	
	/**
	 * You can override this method to change the way trace data in InvocationData is decorated with error message
	 */
	protected void decorateTransactionTraceWithErrorData(InvocationData invocationData, String errMsg)
	{
		ErrorFeature.decorateTransactionsWithError(invocationData, errMsg) ;
	}
	
	/**
	 * You can override this method to change the way the metric is incremented.
	 */
	protected void incrementErrorMetric(IStackElement stackElement)
	{
		ErrorFeature.incrementErrorMetric(stackElement) ;
	}
	
	protected String constructErrorMessage(InvocationData invocationData)
	{
		String errorMessage = constructErrorMessageFromTracedObject(invocationData); 
		
    // prepend the component name of the last blamepoint
    String component = getComponentNameOfLastBlamePoint(invocationData);
    // For component "C", resource "R" and traced object "O" the message is "C: R: O"; without a
    // blame point it is "R: O".
    if (component != null) {
      return component + ": " + errorMessage ;
    }
    else {
    	return errorMessage ;
    }
	}
	
	private String constructErrorMessageFromTracedObject(InvocationData invocationData) {
		Object tracedObject = invocationData.getInvocationObject() ;
		
		// construct log error message: resource error
		String errorMessage = getFormattedResource() + ": " + ((tracedObject == null) ? "static method call" : tracedObject.toString()) ;

    return errorMessage;
  }
	
	
	protected void constructAndSendErrorSnapshot(InvocationData invocationData, String errMsg)
	{
		ErrorFeature.constructAndSendErrorSnapshotToServer(invocationData, errMsg, getAgent()) ;
	}
	
	protected void constructAndSendErrorSnapshot(IStackElement stackElement, Throwable error, String errMsg)
	{
		ErrorFeature.constructAndSendErrorSnapshotToServer(stackElement, error, errMsg, getAgent()) ;
	}
  
  
  /** return component name of the last blamepoint in the invocation data trace frame stack that has one */
  public String getComponentNameOfLastBlamePoint (InvocationData invocationData)
  {
    String componentName = null;
    
    ITracer[] tracers = invocationData.getTracersByType (null);
    
    // Scans from the last tracer back to the first and returns the first non-null component name
    // found at a tracer of either BlamePointTracer class. Returns null when none qualifies.
    for (int i = tracers.length - 1; i >= 0; i--) {
      if (tracers[i] != null && 
         (tracers[i] instanceof BlamePointTracer || tracers[i] instanceof com.dorratra.introscope.agent.trace.BlamePointTracer)) {    
         componentName = invocationData.getComponentNameAt(i);
         if (componentName != null) {
          return componentName;
         }      
      }      
    }
    
    return componentName;    
  }
	
	/**
	 * This factory never reports itself as shut off.
	 */
	public boolean ITracerFactory_isShutoff()
	{
		return false ;
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory#canCacheInvocationData()
	 */
	public boolean canCacheInvocationData()
	{
		// All three caching flags are true, so invocation data, tracer instances and component
		// names may each be cached.
		return true ;
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory#canCacheTracerInstances()
	 */
	public boolean canCacheTracerInstances()
	{
		return true ;
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory#canCacheComponentNames()
	 */
	public boolean canCacheComponentNames()
	{
		return true ;
	}
	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return fReentrancyLevel ;
	}

}
