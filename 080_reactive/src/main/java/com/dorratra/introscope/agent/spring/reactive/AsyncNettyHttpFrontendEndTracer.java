/*
 * Ends tracing of an incoming HTTP request on the Reactor Netty server and reports the response
 * status code and reason phrase. Start and finish are passed to the parent only when the
 * invocation object's simple class name is HttpServerOperations. Any other class, including a
 * subclass with another simple name, is ignored.
 */
package com.dorratra.introscope.agent.spring.reactive;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpFrontendEndTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.util.properties.AttributeListing;

/**
 * Metric tracer for Reactor Reactive Http server (Netty server)
 */
public class AsyncNettyHttpFrontendEndTracer extends AsyncHttpFrontendEndTracer {
    public static final String kHttpServerOperationsName = "HttpServerOperations";

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        Object ops = data.getInvocationObject();
        // Only the simple name is compared, so a class of that name in any package passes.
        if (ops.getClass().getSimpleName().equals(kHttpServerOperationsName)) {
            super.ITracer_startTrace(tracerIndex, data);
        }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        Object ops = data.getInvocationObject();
        if (ops.getClass().getSimpleName().equals(kHttpServerOperationsName)) {
            super.ITracer_finishTrace(tracerIndex, data);
        }
    }

    /**
     * This field is set after the parent constructor returns, from whichever Reactor Netty version
     * was last detected or set. If no detection has run yet, the V090 default applies.
     */
    protected HttpDataResolver dataResolver = NettyHttpClientDataResolver.getInstance();
    
    public AsyncNettyHttpFrontendEndTracer(IAgent agent,AttributeListing parameters,ProbeIdentification probe,Object sampleTracedInvocationObject)
	{
		super(agent,parameters,probe,sampleTracedInvocationObject);
	}
    
    public int getHttpStatusCode(InvocationData data)
    {
        return dataResolver.getHttpStatusCode(agent, data);
    }
    
    public String getHttpStatusMessage(InvocationData data)
    {
        return dataResolver.getHttpStatusMessage(agent, data);
    }
    
    public boolean isNullDataResolver(){
    	if(dataResolver==null)
    	    return true;
    	
    	return false;
    }
    
}
