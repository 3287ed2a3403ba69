/*
 * Starts an async HTTP backend: the superclass start runs first, the outgoing correlation id is
 * sent in a CorID request header, and a non-null HTTP method is recorded as a parameter on the
 * backend component. Subclasses supply the actual header insertion and method lookup.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

/**
 * Starts an async HTTP backend, passing its correlation id in a request header
 * and recording the HTTP method.
 */
public abstract class AsyncHttpBackendStartTracer extends AsyncBackendStartTracer
{
	protected abstract void insertHttpRequestHeader(InvocationData data, String headerName, String headerValue);

	protected abstract String getHttpMethod(InvocationData data);

	@Override
	protected void insertCorrelationIdToRequest(InvocationData data, CorrelationId corId)
	{
		// The correlation id is stripped to the header form before it is written under the CorID
		// header name.
		String correlationString = corId.getOutgoingCorrelationIdStrippedForHeader();

		insertHttpRequestHeader(data, "CorID", correlationString);
	}

	public AsyncHttpBackendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Starts the backend and decorates it with the HTTP method.
	 */
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// The superclass start runs before the method is read and decorated onto the backend
		// component.
		super.ITracer_startTrace(tracerIndex, data);

		String method = getHttpMethod(data);
		if (method != null)
		{
			AsyncVirtualStack asyncStack = this.asyncStack;
			AsyncVirtualStack asyncStack1 = this.asyncStack;
			asyncStack.decorateComponentWithParam(data, "HTTP Method", method, "Backend component");
		}
	}
}
