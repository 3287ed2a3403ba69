package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.ApacheHttpComponentsClientDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.util.properties.AttributeListing;

/**
 * This class defines an OOTB backend tracer for the Apache HttpComponents
 * client implementation.
 * <p>
 * See {@linkplain ApacheHttpComponentsClientDataResolver} for specific
 * implementation details for version-specific methods.
 * 
 * @see ApacheHttpComponentsClientDataResolver
 * @see ITracer
 * @see ITracerFactory
 */
public class ApacheHttpComponentsBackendTracer extends BaseHttpBackendTracer
{
	public ApacheHttpComponentsBackendTracer(IAgent agent, AttributeListing let,
			ProbeIdentification probeID, Object probeArguments)
	{
		super(agent, let, probeID, probeArguments);
	}
	
	/**
	 * Called from the BaseHttpBackendTracer constructor before this class's fields are set, so it
	 * must not read instance state. It returns the resolver's shared instance, not a new object.
	 */
	@Override
	public HttpDataResolver getDataResolver() {
		return ApacheHttpComponentsClientDataResolver.getInstance();
	}
}
