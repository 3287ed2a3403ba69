/*
 * Backend tracer for the Spring HTTP client that reuses the HTTP template in BaseHttpBackendTracer
 * and supplies SpringHttpClientDataResolver as the strategy for reading URI, method and status
 * code. Start and finish reach the parent only when the SpringHttpClientTracerHelper checks pass
 * for the invocation data. SpringBlamePointTracer uses the same checks.
 */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.SpringHttpClientDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.helper.SpringHttpClientTracerHelper;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * This class defines an OOTB backend tracer for the
 * Spring HTTP client implementation.
 * <p>
 * See {@linkplain SpringHttpClientDataResolver} for specific
 * implementation details for version-specific methods.
 * 
 * @see SpringHttpClientDataResolver
 * @see ITracer
 * @see ITracerFactory
 */
public class SpringBackendTracer extends BaseHttpBackendTracer
{
	private static Module module = new Module("SpringBackendTracer");
	
	public SpringBackendTracer(IAgent agent, AttributeListing let,
			ProbeIdentification probeID, Object probeArguments)
	{
		super(agent, let, probeID, probeArguments);
	}

	/**
	 * The parent constructor calls this to fill dataResolver, so it must not depend on fields of
	 * this subclass, which are not yet initialized at that point.
	 */
	@Override
	protected HttpDataResolver getDataResolver() {
		return SpringHttpClientDataResolver.getInstance();
	}
	
	@Override
	public void ITracer_startTrace(int traceIndex, InvocationData invocationData)
	{
		// If the helper check fails, the parent start is skipped, so no URL or method keys are
		// stored in the invocation data and no parameter callback is registered.
		if (SpringHttpClientTracerHelper.startBackendTrace(invocationData, feedback) ) {
			feedback.debug(module, "ITracer_startTrace - Starting a BACKEND Trace");
			
			super.ITracer_startTrace(traceIndex, invocationData);
		}
	}
	
	@Override
	public void ITracer_finishTrace(int traceIndex, InvocationData invocationData)
	{
		// Uses the helper's separate finish check on the same invocation data, so finish is
		// forwarded only when that check passes.
		if (SpringHttpClientTracerHelper.backendTraceStarted(invocationData)) {
			feedback.debug(module, "ITracer_finishTrace - Finishing a BACKEND Trace");
			super.ITracer_finishTrace(traceIndex, invocationData);
		}
	}
	
}
