/*
 * Traces synchronous Apache CXF web client backend calls. All tracing comes from
 * BaseHttpBackendTracer, and this class only supplies request and response data through the shared
 * ApacheCxfWebClientDataResolver instance returned by getDataResolver.
 */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.ApacheCxfWebClientDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.util.properties.AttributeListing;

public class ApacheCxfWebClientBackendTracer extends BaseHttpBackendTracer {

	public ApacheCxfWebClientBackendTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification, Object sampleTracedObject) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	@Override
	public HttpDataResolver getDataResolver() {
		return ApacheCxfWebClientDataResolver.getInstance();
	}

}
