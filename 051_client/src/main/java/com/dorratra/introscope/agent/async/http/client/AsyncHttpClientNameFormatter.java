/*
 * Names async HTTP client backends from the request URI, using the BaseURINameFormatter logic with
 * the shared AsyncHttpClientDataResolver as its URI source and a fixed type label.
 */
package com.dorratra.introscope.agent.async.http.client;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.nameformatter.BaseURINameFormatter;

public class AsyncHttpClientNameFormatter  extends BaseURINameFormatter {
	
	private static final String TYPE = "Async Http Client";
	
	public AsyncHttpClientNameFormatter(IAgent agent) {
		super(agent);
	}

	/**
	 * Same label for every call, regardless of the invocation data.
	 */
	public String getType(InvocationData data){
		return TYPE;
	}
	
	protected HttpDataResolver getURIResolver() {
		 return AsyncHttpClientDataResolver.getInstance();
	}
}
