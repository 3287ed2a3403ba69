/*
 * Adds request headers to, and reads the HTTP method from, the outgoing request of an async HTTP
 * client call as its backend trace starts. The request is taken as invocation parameter 0 and is
 * handled only through reflection.
 */
package com.dorratra.introscope.agent.async.http.client;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpBackendStartTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.properties.AttributeListing;

public class AsyncHttpClientBackendStartTracer extends AsyncHttpBackendStartTracer{

	
	protected HttpDataResolver dataResolver = AsyncHttpClientDataResolver.getInstance();
	
	public AsyncHttpClientBackendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
			super(agent, parameters, probe, sampleTracedObject);
	}
	
	/**
	 * Reflectively calls getHeaders() on parameter 0 and then add(String, Object) on the result;
	 * with no parameters it does nothing, and any reflection failure is logged at error level with
	 * the message and at debug level with the stack trace, never thrown.
	 */
	protected void insertHttpRequestHeader(InvocationData data, String headerName, String headerValue) {
		try {
			int count = data.getInvocationParameterCount();
			if(count > 0) {
				Object defaultRequest = data.getInvocationParameterAsObject(0);
				Object headers = ReflectionUtils.invokeMethodOnObject(defaultRequest, "getHeaders", new Class[]{}, new Object[]{});
				ReflectionUtils.invokeMethodOnObject(headers, "add", new Class[]{String.class, Object.class}, new Object[]{headerName, headerValue});
			}      	
		}
		catch(Exception e) {
			feedback.error(module, "Failed to add request URI: " + e.getMessage());
			feedback.debug(module, "Failed to add request URI: ", e);
		}
	}

	/**
	 * Delegates to the shared resolver, which returns null when the method cannot be read.
	 */
	protected String getHttpMethod(InvocationData data) {
		return dataResolver.getHttpMethod(getAgent(), data);
	}
	

}
