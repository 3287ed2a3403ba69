package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * This class defines the Introscope "Method Threw Error" Blame Point
 * Tracer for HTTP clients.  It shuts itself off when another backend
 * has already been traced in the agent blame stack.
 * 
 */
public class HttpClientMethodThrewErrorReportingTracer extends
		MethodThrewErrorReportingTracer
{
	public HttpClientMethodThrewErrorReportingTracer(IAgent agent,
			AttributeListing let, ProbeIdentification probeID,
			Object probeArguments)
	{
		super(agent, let, probeID, probeArguments);
	}
	
	/**
	 * Returning true switches this tracer off when an end boundary is already on the virtual
	 * stack, so an error is not reported again for work another backend tracer already covers.
	 */
	public boolean ITracerFactory_isShutoff()
	{
		// If there is another backend, then return true, indicating that we should be short circuited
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
		// This checks the static virtual stack state, not state held by this tracer instance.
		return VirtualStack.staticHasEndBoundary();
	}

}
