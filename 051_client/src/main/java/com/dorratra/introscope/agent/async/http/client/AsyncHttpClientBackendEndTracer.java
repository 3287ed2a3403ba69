/*
 * Reports the HTTP status code and status message of an async HTTP client backend call when its
 * trace ends, by forwarding each lookup to the shared AsyncHttpClientDataResolver singleton; the
 * rest of the end-of-call handling comes from AsyncHttpBackendEndTracer.
 */
package com.dorratra.introscope.agent.async.http.client;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpBackendEndTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.util.properties.AttributeListing;

public class AsyncHttpClientBackendEndTracer extends AsyncHttpBackendEndTracer{

	/**
	 * Points at the one resolver instance shared across this package; it is protected and not
	 * final, so a subclass can replace it.
	 */
	protected HttpDataResolver dataResolver = AsyncHttpClientDataResolver.getInstance();

	public AsyncHttpClientBackendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
			super(agent, parameters, probe, sampleTracedObject);
	}

	/** 
	* finishTrace is called when an transaction ends
	* @param tracerIndex
	* @param data
	*/
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		super.ITracer_finishTrace(tracerIndex, data);
	}
	
	
	public int getHttpStatusCode(InvocationData data) {
		return dataResolver.getHttpStatusCode(agent, data);
	}
	
	
	public String getHttpStatusMessage(InvocationData data) {
		return dataResolver.getHttpStatusMessage(agent, data);
	}
	
	
	/**
	 * Reports whether the resolver field is unset, since both status lookups above dereference it.
	 */
	public boolean isNullDataResolver() {
		if(dataResolver == null) {
			return true;
		}else {
			return false;
		}
	}
}
