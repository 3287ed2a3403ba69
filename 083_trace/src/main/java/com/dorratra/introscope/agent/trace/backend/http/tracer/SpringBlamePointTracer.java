/*
 * Blame-point tracer for Spring HTTP client calls that forwards start and finish to
 * BlamePointTracer only when the SpringHttpClientTracerHelper checks on the invocation data pass.
 * Through BaseAggregatorHttpBackendTracer it reports itself shut off once the virtual stack has an
 * end boundary. It also reports a reentrancy level fixed when the instance is built.
 */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.backend.http.helper.SpringHttpClientTracerHelper;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * This class defines an Introscope Blame Point Tracer
 * for the Spring HTTP client.
 */
public class SpringBlamePointTracer extends
		BaseAggregatorHttpBackendTracer
{
	private static Module module = new Module(
			"SpringBlamePointTracer");
	
	/**
	 * Evaluated once per instance after the parent constructor has run;
	 * ITracerFactory_getReentrancyLevel returns this value unchanged.
	 */
	private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	
	protected IModuleFeedbackChannel logger = null;
	
	public SpringBlamePointTracer(IAgent agent,
			AttributeListing let, ProbeIdentification probeID,
			Object probeArguments)
	{
		super(agent, let, probeID, probeArguments);
		// Assigned after super returns, by which time the null initializer above has already run,
		// so this value is the one kept.
		logger = agent.IAgent_getModuleFeedback();
	}
	
	@Override
	public void ITracer_startTrace(int traceIndex, InvocationData invocationData)
	{
		// On a failed check the BlamePointTracer start is skipped for this invocation.
		if (SpringHttpClientTracerHelper.startBackendTrace(invocationData, logger) ) {
			logger.debug(module, "ITracer_startTrace - Starting a BACKEND Trace");
			super.ITracer_startTrace(traceIndex, invocationData);
		}
	}
	
	@Override
	public void ITracer_finishTrace(int traceIndex, InvocationData invocationData)
	{
		// The finish gate is a separate helper check on the same invocation data.
		if (SpringHttpClientTracerHelper.backendTraceStarted(invocationData)) {
			logger.debug(module, "ITracer_finishTrace - Finishing a BACKEND Trace");
			super.ITracer_finishTrace(traceIndex, invocationData);
		}
	}
	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return reentrancyLevel;
	}
	
}
