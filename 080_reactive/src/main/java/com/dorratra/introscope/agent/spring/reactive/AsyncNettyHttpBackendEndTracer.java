/*
 * Ends tracing of an asynchronous outgoing HTTP call over Reactor Netty. It reads the response
 * status code and reason phrase through a resolver that is chosen once, at construction, from the
 * traced object's class layout.
 */
package com.dorratra.introscope.agent.spring.reactive;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpBackendEndTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.util.properties.AttributeListing;

public class AsyncNettyHttpBackendEndTracer extends AsyncHttpBackendEndTracer
{
	protected final HttpDataResolver dataResolver;
	
	public AsyncNettyHttpBackendEndTracer(IAgent agent,AttributeListing parameters,ProbeIdentification probe,Object sampleTracedInvocationObject)
	{
		super(agent,parameters,probe,sampleTracedInvocationObject);
		// Picks the resolver matching the Reactor Netty layout of the sample object; this call
		// also records that layout for later no-argument getInstance lookups.
		dataResolver = NettyHttpClientDataResolver.getInstance(sampleTracedInvocationObject);
	}
	
	 public int getHttpStatusCode(InvocationData data)
	    {
	        return dataResolver.getHttpStatusCode(agent, data);
	    }
	 
	    public String getHttpStatusMessage(InvocationData data)
	    {
	        return dataResolver.getHttpStatusMessage(agent, data);
	    }
	    
	    /**
	     * Lets callers see whether no resolver was obtained before they rely on the status
	     * getters.
	     */
	    public boolean isNullDataResolver(){
	    	if(dataResolver==null)
	    	    return true;
	    	
	    	return false;
	    }

}
