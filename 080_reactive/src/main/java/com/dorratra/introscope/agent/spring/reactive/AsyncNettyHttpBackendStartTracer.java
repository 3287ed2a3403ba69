/*
 * Starts tracing of an asynchronous outgoing HTTP call over Reactor Netty. It writes headers into
 * the outgoing request by reflection on the invocation object, and it reads the HTTP method
 * through a resolver chosen from the sample object's class layout at construction.
 */
package com.dorratra.introscope.agent.spring.reactive;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpBackendStartTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class AsyncNettyHttpBackendStartTracer extends AsyncHttpBackendStartTracer
{
	protected final HttpDataResolver dataResolver;

	public AsyncNettyHttpBackendStartTracer(IAgent agent,AttributeListing parameters, ProbeIdentification probe, Object sampleTracedInvocationObject)
	{
		super(agent, parameters, probe, sampleTracedInvocationObject);
		// The resolver is picked once here. Calling getInstance with the sample also updates the
		// shared detected version that no-argument lookups use.
		dataResolver = NettyHttpClientDataResolver.getInstance(sampleTracedInvocationObject);
	}
	
	protected void insertHttpRequestHeader(InvocationData data, String headerName, String headerValue)
    {
        try {
			// Works in two reflective steps: requestHeaders() yields the header container of the
			// invocation object, then add is looked up with exactly the parameter types String and
			// Object and called with the name and value.
			Object reqHeader = ReflectionUtils.invokeMethodOnObject(data.getInvocationObject(), "requestHeaders", new Class[] {}, new Object[]{});
	        ReflectionUtils.invokeMethodOnObject(reqHeader, "add", new Class[] {String.class,Object.class}, new Object[]{headerName,headerValue});
		} catch (IllegalArgumentException e) {
			feedback.error(module, "Failed to add request URI: " + e.getMessage());
			feedback.debug( module, "Failed to add request URI: ", e);
		} catch (IllegalAccessException e) {
			feedback.error(module, "Failed to add request URI: " + e.getMessage());
			feedback.debug( module, "Failed to add request URI: ", e);
		} catch (SecurityException e) {
			feedback.error(module, "Failed to add request URI: " + e.getMessage());
			feedback.debug( module, "Failed to add request URI: ", e);
		} catch (NoSuchMethodException e) {
			feedback.error(module, "Failed to add request URI: " + e.getMessage());
			feedback.debug( module, "Failed to add request URI: ", e);
		} catch (InvocationTargetException e) {
			feedback.error(module, "Failed to add request URI: " + e.getMessage());
			feedback.debug( module, "Failed to add request URI: ", e);
		}
    	
        
    }
	
	protected String getHttpMethod(InvocationData data) {
    	return dataResolver.getHttpMethod(getAgent(), data);
    }
	
	
	 
}
