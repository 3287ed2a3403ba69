package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Blame point tracer that turns itself off when the virtual stack already holds an end boundary,
 * so the same outbound work is not traced twice.
 */
public class BaseAggregatorHttpBackendTracer extends BlamePointTracer
{
	
	public BaseAggregatorHttpBackendTracer(IAgent agent, AttributeListing let,
			ProbeIdentification probeID, Object probeArguments)
	{
		super(agent, let, probeID, probeArguments);
	}
	
	/**
	 * Returning true switches this tracer off for the current invocation.
	 */
	public boolean ITracerFactory_isShutoff() {
		return hasAnotherBackend();
	}
	
	/**
	 * Indicates whether the work sought to be traced by this class has
	 * already been traced elsewhere by the agent.
	 * 
	 * @return		true if subsequent external traces is to be skipped by
	 * 				this tracer.
	 */
	protected boolean hasAnotherBackend() {
		return VirtualStack.staticHasEndBoundary();
	}
}
