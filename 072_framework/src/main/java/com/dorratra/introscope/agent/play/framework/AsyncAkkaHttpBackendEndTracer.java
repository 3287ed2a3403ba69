/*
 * Completes an asynchronous HTTP backend trace by passing the status code and status text lookups
 * to the shared client data resolver, using the agent kept by the base tracer.
 */
package com.dorratra.introscope.agent.play.framework;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpBackendEndTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.util.properties.AttributeListing;

public class AsyncAkkaHttpBackendEndTracer
						extends AsyncHttpBackendEndTracer
{

	/**
	 * The resolver is protected and not final, so a subclass can replace it. isNullDataResolver
	 * reports on whatever value the field holds at call time.
	 */
	protected HttpDataResolver dataResolver = AkkaHttpClientDataResolver.getInstance();

	public AsyncAkkaHttpBackendEndTracer(
			IAgent agent, 
			AttributeListing parameters, 
			ProbeIdentification probe,
			Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);		
	}
	
	@Override
	public int getHttpStatusCode(InvocationData data) {
		// Returns -1 when the response or its status code cannot be read, as the resolver defines.
		return dataResolver.getHttpStatusCode(agent, data);
	}
	
	@Override
	public String getHttpStatusMessage(InvocationData data) {
		return dataResolver.getHttpStatusMessage(agent, data);
	}
	
	@Override
	public boolean isNullDataResolver() {
		if(dataResolver == null) {
			return true;
		}
		return false;
	}

}
