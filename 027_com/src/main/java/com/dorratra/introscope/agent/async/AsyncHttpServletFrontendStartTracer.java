/*
 * Starts async frontend tracing for servlet requests, taking the request from the first invocation
 * parameter and resolving a helper for it through ServletHelperFactory. A start is traced only
 * when the transaction cache allows downstream servlet tracing and the request supports async
 * processing. The tracer then disables downstream servlet tracing, so later starts that read the
 * same cache return early until finishTrace re-enables it after the superclass finish. Only a
 * Servlet 3 helper can report async as supported or started; any other helper yields false for
 * both.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.IServlet3RequestHelper;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;
import com.dorratra.util.properties.AttributeListing;

/**
 * Frontend start tracer for servlet requests that support asynchronous processing.
 */
public class AsyncHttpServletFrontendStartTracer extends AsyncHttpFrontendStartTracer
{	
	public AsyncHttpServletFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject)
	{
	    super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Returns the current application name projection for this tracer.  Return null if 
	 * none is available.
	 */
	@Override
	protected String getApplicationName(InvocationData elementData)
	{
		// The servlet is the invocation target and the request is parameter 0; a helper is looked
		// up on each call using the request's class loader.
		final Object servlet = elementData.getInvocationObject();
		final Object request = elementData.getInvocationParameterAsObject(0);
		final IServletRequestHelper servletHelper = ServletHelperFactory.getServletHelper(request, request.getClass().getClassLoader(), agent.IAgent_getModuleFeedback());
		return servletHelper.getApplicationName(request, servlet);
	}

	@Override
	protected IHttpRequestHelper getHttpRequestHelper(InvocationData elementData)
	{
		final Object request = elementData.getInvocationParameterAsObject(0);
		final IServletRequestHelper servletHelper =
		    ServletHelperFactory.getServletHelper(request, request.getClass().getClassLoader(), agent.IAgent_getModuleFeedback());
		return servletHelper;
	}
	
	@Override
	protected Object getHttpRequestObject(InvocationData elementData)
	{
		return elementData.getInvocationParameterAsObject(0);
	}

	
	@Override
	public void ITracer_startTrace(int ts, InvocationData data)
	{
		final VirtualStack.TransactionCache tc = VirtualStack.getTransactionCache();
		
		// Both checks come before the disable, so a rejected request leaves the cache flag
		// unchanged and is not traced.
		if (!tc.isDownstreamServletTracing()) return;

		if (!isAsyncSypported(data)) return;

		// Disabling happens before the superclass start; the finish method re-enables it.
		tc.disableDownstreamServletTracing();

    	super.ITracer_startTrace(ts, data);
	}

	private boolean isAsyncSypported(InvocationData data)
	{
		final IHttpRequestHelper helper = getHttpRequestHelper(data);
	
		// Only a Servlet 3 helper can answer this; for any other helper the start is skipped.
		if (helper instanceof IServlet3RequestHelper)
		{
			final IServlet3RequestHelper s31RequestHelper = (IServlet3RequestHelper)helper;
			return s31RequestHelper.isAsyncSupported(getHttpRequestObject(data));
		}
		
		return false;
	}
	
	@Override
	protected boolean isAsyncStarted(InvocationData data)
	{
		final IHttpRequestHelper helper = getHttpRequestHelper(data);
		// Uses the same Servlet 3 check as isAsyncSypported, but asks whether async processing has
		// started rather than whether it is supported.
		if (helper instanceof IServlet3RequestHelper)
		{
			final IServlet3RequestHelper s31RequestHelper = (IServlet3RequestHelper)helper;
			final Object requestObject = getHttpRequestObject(data);
			return s31RequestHelper.isAsyncStarted(requestObject);
		}
		
		return false;
	}

	@Override
	public void ITracer_finishTrace(int ts, InvocationData data)
	{
		final VirtualStack.TransactionCache tc = VirtualStack.getTransactionCache();
		final String cn = data.getComponentNameAt(ts);

		// With no component name at this ts, the method returns before both the superclass finish
		// and re-enabling downstream servlet tracing.
		if ( cn == null) return;

        super.ITracer_finishTrace(ts, data);

    	// Re-enabling after the superclass finish pairs with the disable in ITracer_startTrace.
    	tc.enableDownstreamServletTracing();
	}

}
