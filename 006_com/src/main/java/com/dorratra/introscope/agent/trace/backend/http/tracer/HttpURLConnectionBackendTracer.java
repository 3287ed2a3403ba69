/*
 * Traces HttpURLConnection calls as backends. HttpURLConnectionTracerHelper decides whether a
 * given invocation starts a backend trace, and only traces that were started are finished. When a
 * trace starts, the connection is marked with the backend-called attribute, which the
 * response-code and status-message fetcher tracers check before they store values on it.
 */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpURLConnectionDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.helper.HttpResponseHelper;
import com.dorratra.introscope.agent.trace.backend.http.helper.HttpURLConnectionTracerHelper;
import com.dorratra.introscope.agent.trace.utilities.UrlUtilities;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class HttpURLConnectionBackendTracer extends BaseHttpBackendTracer
{
	private static Module module = new Module("HttpURLConnectionBackendTracer");

	public HttpURLConnectionBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object tracedObject)
	{
		super(agent, parameters, probe, tracedObject);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// Invocations the helper rejects skip the base start entirely, so no URI, method or
		// parameter callback is recorded for them.
		if (HttpURLConnectionTracerHelper.startBackedTrace(data, feedback))
		{

			HttpResponseHelper.setBackendCalledAttribute(data.getInvocationObject(), feedback);
			feedback.debug(module, "ITracer_startTrace - Starting a BACKEND Trace");
			super.ITracer_startTrace(tracerIndex, data);
		}
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		// Only finishes invocations the helper saw started in ITracer_startTrace, so each finish
		// is paired with a start.
		if (HttpURLConnectionTracerHelper.backendTraceStarted(data))
		{
			feedback.debug(module, "ITracer_finishTrace - Finishing a BACKEND Trace");
			super.ITracer_finishTrace(tracerIndex, data);
		}
	}
	
	@Override
	protected boolean generateErrorForErrorStatusCode()
	{
		// Status codes from 400 to 599 still appear on the blame stack but raise no transaction
		// error, unless a subclass overrides this.
		return false;
	}
	
	@Override
	protected boolean showStatusCodeIfExceptionThrown()
	{
		// Lets a status code read from the connection appear even when the traced call threw.
		return true;
	}
	
	@Override
	public HttpDataResolver getDataResolver()
	{
		return HttpURLConnectionDataResolver.getInstance();
	}
	
	@Override
	protected String getRawURL(String url)
	{
		if (url != null && !url.isEmpty()) {
			// Only the "Called URL" blame-stack value is decoded; the stored trace key keeps its
			// original form.
			return UrlUtilities.decodeSpecialChars(url);
		} else {
			return url;
		}
	}
	
}
