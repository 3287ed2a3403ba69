/*
 * Names Netty HTTP client backends with a fixed type label, while BaseURINameFormatter does the
 * URI-based naming through the resolver returned here. That resolver is picked from the first
 * invocation's object and cached.
 */
package com.dorratra.introscope.agent.spring.reactive;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.nameformatter.BaseURINameFormatter;

public class NettyHttpClientNameFormatter extends BaseURINameFormatter {

	private static final String TYPE = "Netty HTTP Client";

	/**
	 * Stays null until getURIResolver(InvocationData) first runs; volatile makes the cached
	 * resolver visible across threads.
	 */
	private volatile HttpDataResolver dataResolver = null;

	public NettyHttpClientNameFormatter(IAgent agent) {
		super(agent);
	}

	@Override
	public String getType(InvocationData invocationData) {
		return TYPE;
	}

	@Override
	protected HttpDataResolver getURIResolver() {
		// Returns null if no invocation has chosen a resolver yet.
		return dataResolver;
	}

	@Override
	protected HttpDataResolver getURIResolver(InvocationData invocationData) {
		// Every later invocation reuses the resolver chosen for the first invocation object.
		if (dataResolver == null) {
			Object httpOperations = invocationData.getInvocationObject();
			dataResolver = NettyHttpClientDataResolver.getInstance(httpOperations);
		}
		return dataResolver;
	}
}
