package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpURLConnectionDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.helper.HttpURLConnectionTracerHelper;
import com.dorratra.introscope.agent.trace.utilities.UrlUtilities;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * This class defines an OOTB backend tracer for the standard
 * HTTP client (java.net.HttpURLConnection) implementation.
 * <p>
 * See {@linkplain HttpURLConnectionDataResolver} for specific
 * implementation details for some version-specific methods, and
 * specific {@linkplain HttpURLConnectionTracerHelper} for
 * potentially unique processing for the separate agent traces of
 * this class (backend, blame point).
 * 
 * @see HttpURLConnectionDataResolver
 * @see ITracer
 * @see ITracerFactory
 * @see UrlUtilities
 */
public class HttpURLConnectionBackendTracer extends BaseHttpBackendTracer
{
	private static Module module = new Module("HttpURLConnectionBackendTracer");
	
	public HttpURLConnectionBackendTracer(IAgent agent, AttributeListing let,
			ProbeIdentification probeID, Object probeArguments)
	{
		super(agent, let, probeID, probeArguments);
	}
	
	@Override
	public void ITracer_startTrace(int traceIndex, InvocationData invocationData)
	{
		// The backend trace starts only when the helper allows it. Otherwise the base class is
		// never entered, so no URI, method or callback is recorded for this invocation.
		if (HttpURLConnectionTracerHelper.startBackedTrace(invocationData, feedback) ) {
			feedback.debug(module, "ITracer_startTrace - Starting a BACKEND Trace");
			
			super.ITracer_startTrace(traceIndex, invocationData);
		}
	}
	
	@Override
	public void ITracer_finishTrace(int traceIndex, InvocationData invocationData)
	{
		// Finishing is gated by the same helper, so the base finish runs only for invocations
		// whose start was let through. Keep the start and finish checks paired.
		if (HttpURLConnectionTracerHelper.backendTraceStarted(invocationData)) {
			feedback.debug(module, "ITracer_finishTrace - Finishing a BACKEND Trace");
			super.ITracer_finishTrace(traceIndex, invocationData);
		}
	}
	
	/** This method overrides the method from the parent class in order
	 * to return false, thereby indicating that no error need be generated
	 * if the method returns an error code.  For HttpURLConnections the
	 * user needs to see the status code (but not necessarily an error).
	 * 
	 */
	@Override
	protected boolean generateErrorForErrorStatusCode() {
		// The status code is still added to the blame stack, but 4xx and 5xx codes raise no error
		// metric, decoration or snapshot.
		return false;
	}
	
	/**
	 * This method overrides the method in the parent class in order to
	 * indicate that even if an exception is thrown, the user should still
	 * see the status code.
	 */
	@Override
	protected boolean showStatusCodeIfExceptionThrown() {
		// Even if the call threw, doOnEndTrace still looks up and records the status code.
		return true;
	}
	
	@Override
	public HttpDataResolver getDataResolver() {
		return HttpURLConnectionDataResolver.getInstance();
	}
	
	@Override
	protected String getRawURL(String url)
	{
		//
		// HttpURLConnection will provide the URI as a URL encoded string.  As
		// such special characters will all be represented as their hexadecimal
		// character equivalents (i.e. "%5C" = "\").  Since we really care about
		// the original URI coming in from the client, we can just decode the
		// special type encoded characters (doesn't affect regular alphanumerics).
		//
		if ((url != null) && (!url.isEmpty()))
			return UrlUtilities.decodeSpecialChars(url);
		else
			return url;
	}

}
