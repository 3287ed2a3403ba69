/*
 * Names Spring HTTP client backend calls: URI parts and the HTTP method come from the Spring data
 * resolver that the base constructor fetches through getURIResolver, and {type} resolves to the
 * fixed label from getType.
 */
package com.dorratra.introscope.agent.trace.backend.http.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.SpringHttpClientDataResolver;
import com.dorratra.util.feedback.Module;

/**
 * 
 * <P>
 * The SpringHttpClientNameFormatter is a specialization of
 * {@link com.dorratra.introscope.agent.trace.backend.http.nameformatter.BaseURINameFormatter}
 * for the Spring HTTP client.
 * </P>
 */
public class SpringHttpClientNameFormatter extends BaseURINameFormatter {

	private static Module sModule = new Module("Spring Simple Client NameFormatter");

	private static String DEFAULT = "Simple Spring Client";

	public SpringHttpClientNameFormatter ( IAgent agent ) {
		super( agent );
	}

	@Override
	public HttpDataResolver getURIResolver( ) {
		return SpringHttpClientDataResolver.getInstance( );
	}

	@Override
	public String getType( InvocationData invocationData ) {
		// Non-null, so the base class caches it as the type after one call.
		return DEFAULT;
	}

}
