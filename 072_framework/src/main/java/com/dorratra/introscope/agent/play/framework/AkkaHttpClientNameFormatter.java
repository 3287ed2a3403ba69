/*
 * Names HTTP client backend calls by plugging a fixed type label and the shared client data
 * resolver into the base URI name formatter, which does the formatting itself.
 */
package com.dorratra.introscope.agent.play.framework;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.nameformatter.BaseURINameFormatter;

/**
 * Each instance returns the same label whatever the invocation, and always uses the singleton
 * resolver.
 */
public class AkkaHttpClientNameFormatter extends BaseURINameFormatter {
	private static final String TYPE = "Akka HTTP Client";

	public AkkaHttpClientNameFormatter(IAgent agent) {
		super(agent);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.backend.http.nameformatter.BaseURINameFormatter#getType(com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public String getType(InvocationData data) {
		return TYPE;
	}

	@Override
	protected HttpDataResolver getURIResolver() {
		return AkkaHttpClientDataResolver.getInstance();
	}

}
