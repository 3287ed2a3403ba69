/*
 * Names Apache CXF web client backend calls for the URI-based formatting in BaseURINameFormatter.
 * Every invocation reports the same fixed type string, and the URI details come from the shared
 * ApacheCxfWebClientDataResolver instance.
 */
package com.dorratra.introscope.agent.trace.backend.http.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.ApacheCxfWebClientDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.util.feedback.Module;

public class ApacheCxfWebClientNameFormatter extends BaseURINameFormatter {

	private static Module module = new Module("ApacheHttpComponentsClientNameFormatter");
	
	/**
	 * Returned by getType whatever the invocation data holds.
	 */
	private static final String DEFAULT = "Apache HTTP Components Client";
	public ApacheCxfWebClientNameFormatter(IAgent agent) {
		super(agent);
	}

	@Override
	public String getType(InvocationData invocationData) {
		return DEFAULT;
	}

	@Override
	public HttpDataResolver getURIResolver() {
		return ApacheCxfWebClientDataResolver.getInstance();
	}

}
