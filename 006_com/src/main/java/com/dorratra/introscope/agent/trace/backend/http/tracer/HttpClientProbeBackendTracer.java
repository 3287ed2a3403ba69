/*
 * Traces calls on a java.net.HttpURLConnection through the HttpURLConnectionBackendTracer flow,
 * but with its own data resolver. URI and method come from the shared
 * HttpURLConnectionDataResolver, while the status code and message are read straight from the
 * connection. On an IOException the resolver logs and returns -1 or null, and the base tracer's -1
 * check then leaves the status code off the blame stack.
 */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpURLConnectionDataResolver;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

public class HttpClientProbeBackendTracer extends HttpURLConnectionBackendTracer
{
	
	/**
	 * Static so the nested resolver class can log under this module name.
	 */
	private static Module module = new Module("ProbeHttpClientBackendTracer");
	
	public HttpClientProbeBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object tracedObject)
	{
		super(agent, parameters, probe, tracedObject);

	}

	@Override
	public HttpDataResolver getDataResolver()
	{
		// Called from the BaseHttpBackendTracer constructor, before this class's instance fields
		// are set, so it returns a static singleton instead of relying on instance state.
		return ProbeHttpClientDataResolver.getInstance();
	}
	
	private static class ProbeHttpClientDataResolver implements HttpDataResolver
	{
		private final HttpDataResolver delegate;
		/**
		 * Built once when the class loads and shared by every tracer; it holds only the delegate,
		 * so it keeps no per-call state.
		 */
		private final static HttpDataResolver instance = new ProbeHttpClientDataResolver(HttpURLConnectionDataResolver.getInstance());
		
		private ProbeHttpClientDataResolver(HttpDataResolver delegate)
		{
			this.delegate = delegate;
		}
		
		public static HttpDataResolver getInstance()
		{
			return instance;
		}
		
		public URI getUri(IAgent agent, InvocationData data)
		{
			return delegate.getUri(agent, data);
		}

		public String getHttpMethod(IAgent agent, InvocationData data)
		{
			return delegate.getHttpMethod(agent, data);
		}

		public int getHttpStatusCode(IAgent agent, InvocationData data)
		{
			// If the invoked object is not an HttpURLConnection, the ClassCastException reaches
			// BaseHttpBackendTracer.doOnEndTrace, which catches and logs it.
			final HttpURLConnection connection = (HttpURLConnection)data.getInvocationObject();
			try
			{
				return connection.getResponseCode();
			}
			catch (IOException e)
			{
				agent.IAgent_getModuleFeedback().error(module, new StringBuilder("getHttpStatusCode() Unable to get response code: ").append(e.toString()).toString());
				agent.IAgent_getModuleFeedback().verbose(e);
			}
			// -1 is the value BaseHttpBackendTracer treats as an unknown status, so it skips error
			// handling and the blame-stack parameter.
			return -1;

		}

		public String getHttpStatusMessage(IAgent agent, InvocationData data)
		{
			final HttpURLConnection connection = (HttpURLConnection)data.getInvocationObject();
			try
			{
				return connection.getResponseMessage();
			}
			catch (IOException e)
			{
				agent.IAgent_getModuleFeedback().error(module, new StringBuilder("getHttpStatusMessage() Unable to get response status message: ").append(e.toString()).toString());
				agent.IAgent_getModuleFeedback().verbose(e);
			}
			// A null message still yields an entry: a 200 code becomes "200 - null", because the
			// base tracer appends the message unchecked.
			return null;
		}
	}
}
