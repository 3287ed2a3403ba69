/*
 * Records a blame-point trace for HttpURLConnection calls, passing each start and finish to the
 * parent only when the HttpURLConnectionTracerHelper checks on the invocation data succeed.
 * HttpURLConnectionBackendTracer calls the same helper methods, so both tracers apply the same
 * tests to a given invocation. Through its parent, the tracer reports itself shut off once the
 * virtual stack already has an end boundary. It also reports a reentrancy level that is fixed when
 * the instance is built.
 */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.backend.http.helper.HttpURLConnectionTracerHelper;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * This class defines an Introscope Blame Point Tracer
 * for HttpURLConnection tracing.
 */

public class HttpURLConnectionBlamePointTracer extends
		BaseAggregatorHttpBackendTracer
{
	private static Module module = new Module(
			"HttpURLConnectionBlamePointTracer");
	
	/**
	 * Computed once per instance during field initialization, which runs after the parent
	 * constructor returns; the factory getter below returns it unchanged.
	 */
	private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	
	/**
	 * Filled in the constructor from the agent's module feedback channel; both trace methods hand
	 * it to the helper and log through it.
	 */
	protected IModuleFeedbackChannel logger = null;
	
	public HttpURLConnectionBlamePointTracer(IAgent agent,
			AttributeListing let, ProbeIdentification probeID,
			Object probeArguments)
	{
		super(agent, let, probeID, probeArguments);
		logger = agent.IAgent_getModuleFeedback();
	}
	
	@Override
	public void ITracer_startTrace(int traceIndex, InvocationData invocationData)
	{
		// When the helper check fails, the parent start logic does not run at all for this
		// invocation.
		if (HttpURLConnectionTracerHelper.startBackedTrace(invocationData, logger) ) {
			logger.debug(module, "ITracer_startTrace - Starting a BLAMEPOINT Trace");
			super.ITracer_startTrace(traceIndex, invocationData);
		}
	}
	
	@Override
	public void ITracer_finishTrace(int traceIndex, InvocationData invocationData)
	{
		// The finish gate is a separate helper check on the same invocation data, so the parent
		// finish runs only when that check passes.
		if (HttpURLConnectionTracerHelper.backendTraceStarted(invocationData)) {
			logger.debug(module, "ITracer_finishTrace - Finishing a BLAMEPOINT Trace");
			super.ITracer_finishTrace(traceIndex, invocationData);
		}
	}
	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return reentrancyLevel;
	}
	
}
