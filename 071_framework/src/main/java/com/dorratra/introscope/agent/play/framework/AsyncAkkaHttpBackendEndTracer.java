/*
 * Supplies the status code and status message for an asynchronous HTTP backend trace of Akka HTTP
 * client calls. Both are read through the AkkaHttpClientDataResolver instance that the constructor
 * fetches, and `agent` and the invocation data are passed along to it.
 */
package com.dorratra.introscope.agent.play.framework;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpBackendEndTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.util.properties.AttributeListing;

public class AsyncAkkaHttpBackendEndTracer extends AsyncHttpBackendEndTracer {

	protected HttpDataResolver dataResolver;
	
	public AsyncAkkaHttpBackendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		dataResolver = AkkaHttpClientDataResolver.getInstance();
	}
 
	public int getHttpStatusCode(InvocationData data) {
		return dataResolver.getHttpStatusCode(agent, data);
    }

    public String getHttpStatusMessage(InvocationData data) {
		return dataResolver.getHttpStatusMessage(agent, data);
    }

	/**
	 * True only when getInstance returned null; both getters dereference dataResolver, so callers
	 * can check this first.
	 */
	public boolean isNullDataResolver() {
        return dataResolver == null;
    }

}
