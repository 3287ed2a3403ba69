/*
 * Traces OC4J HttpURLConnection calls with the start, finish and status handling of
 * HttpURLConnectionBackendTracer. It changes only the data resolver, which supplies the URI,
 * method and status.
 */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.OC4JHttpURLConnectionDataResolver;
import com.dorratra.util.properties.AttributeListing;

public class OC4JHttpURLConnectionBackendTracer extends HttpURLConnectionBackendTracer
{
	public OC4JHttpURLConnectionBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object tracedObject)
	{
		super(agent, parameters, probe, tracedObject);
	}

	@Override
	public HttpDataResolver getDataResolver()
	{
		// Runs during the base constructor, so it uses a static accessor rather than instance
		// state.
		return OC4JHttpURLConnectionDataResolver.getInstance();
	}
}
