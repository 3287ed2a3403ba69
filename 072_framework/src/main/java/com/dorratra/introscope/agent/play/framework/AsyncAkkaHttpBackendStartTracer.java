/*
 * Starts an asynchronous HTTP backend trace for client requests. It gives the base tracer a way to
 * write a header into the outgoing request, and it resolves the HTTP method through the shared
 * client data resolver. The base class decides which header to add and when. This class only
 * supplies the reflective write and the method lookup.
 */
package com.dorratra.introscope.agent.play.framework;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpBackendStartTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class AsyncAkkaHttpBackendStartTracer extends AsyncHttpBackendStartTracer {
	/**
	 * Shares the same singleton resolver as the end tracer, so the request and the response are
	 * read under the same parameter rules.
	 */
	protected HttpDataResolver dataResolver = AkkaHttpClientDataResolver.getInstance();

	public AsyncAkkaHttpBackendStartTracer(
			IAgent agent,
			AttributeListing parameters,
			ProbeIdentification probe,
			Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	protected void insertHttpRequestHeader(InvocationData data, String key,
			String value) {
		try {
			// The header is written only when the call has more than one parameter. For other
			// calls the method returns without changing the request.
			if(data.getInvocationParameterCount() > 1) {
				// Reads the header collection from the request in parameter 0 and appends the pair
				// with add(String, Object). A failure is logged, and the request leaves without
				// the header rather than breaking the traced call.
				Object headers = ReflectionUtils.invokeMethodOnObject(data.getInvocationParameterAsObject(0), "getHeaders", new Class[] {}, new Object[] {});
				ReflectionUtils.invokeMethodOnObject(headers, "add", new Class[] { String.class, Object.class }, new Object[] { key, value });
			}
		} catch (IllegalArgumentException e) {
			AkkaUtils.logException(AkkaUtils.AddRequestHeaderErrorMessage, e, feedback);
		} catch (IllegalAccessException e) {
			AkkaUtils.logException(AkkaUtils.AddRequestHeaderErrorMessage, e, feedback);
		} catch (SecurityException e) {
			AkkaUtils.logException(AkkaUtils.AddRequestHeaderErrorMessage, e, feedback);
		} catch (NoSuchMethodException e) {
			AkkaUtils.logException(AkkaUtils.AddRequestHeaderErrorMessage, e, feedback);
		} catch (InvocationTargetException e) {
			AkkaUtils.logException(AkkaUtils.AddRequestHeaderErrorMessage, e, feedback);
		}

	}

	@Override
	protected String getHttpMethod(InvocationData data) {
		// Uses getAgent() from the base class, because the resolver is stateless and needs the
		// agent for its feedback channel.
		return dataResolver.getHttpMethod(getAgent(), data);
	}

}
