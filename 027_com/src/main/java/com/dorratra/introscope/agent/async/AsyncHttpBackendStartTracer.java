/*
 * Extends backend start tracing for HTTP calls by sending the correlation id as a "CorID" request
 * header and recording the request's HTTP method as a parameter on the backend component.
 * Subclasses supply header insertion and method lookup for their HTTP client.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

public abstract class AsyncHttpBackendStartTracer extends AsyncBackendStartTracer
{

	public AsyncHttpBackendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
	    super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	protected void insertCorrelationIdToRequest(InvocationData elementData, CorrelationId cid)
	{
		// Uses the header-stripped form of the outgoing id; the frontend start tracer reads the
		// same "CorID" header name from incoming requests.
		final String outgoingCorrelationIdStrippedTransaction = cid.getOutgoingCorrelationIdStrippedForHeader();
		insertHttpRequestHeader(elementData, "CorID", outgoingCorrelationIdStrippedTransaction);
	}

	protected abstract void insertHttpRequestHeader(InvocationData elementData, String attr, String value);

	protected abstract String getHttpMethod(InvocationData elementData);
	
	@Override
	public void ITracer_startTrace(int ts, InvocationData data)
	{
		// Decoration follows the superclass start; a null method adds no parameter.
		super.ITracer_startTrace(ts, data);

		String httpMethod = getHttpMethod(data);

		if (httpMethod != null )
		{
			asyncStack.decorateComponentWithParam(data, "HTTP Method", httpMethod, "Backend component");
		}
	}
}
