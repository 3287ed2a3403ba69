/*
 * Names Apache HttpComponents client backend calls by pairing the base placeholder substitution
 * with the HttpComponents data resolver. The base constructor calls getURIResolver once and keeps
 * the result in uriResolver, so every URI and HTTP method lookup for this formatter uses that
 * instance.
 */
package com.dorratra.introscope.agent.trace.backend.http.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.ApacheHttpComponentsClientDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.util.feedback.Module;

/**
 * 
 *         <P>
 *         The ApacheHttpComponentsClientNameFormatter is a specialization of {@link com.dorratra.introscope.agent.trace.backend.http.nameformatter.BaseURINameFormatter} for the Apache HttpComponents client.
 *         </P>
 */
public class ApacheHttpComponentsClientNameFormatter extends BaseURINameFormatter {

	private static Module module = new Module("Apache HTTP Components Client NameFormatter");

	private static final String DEFAULT = "Apache HTTP Components Client";

	public ApacheHttpComponentsClientNameFormatter ( IAgent agent ) {
		super( agent );
	}

	@Override
	public HttpDataResolver getURIResolver( ) {
		return ApacheHttpComponentsClientDataResolver.getInstance( );
	}

	@Override
	public String getType( InvocationData invocationData ) {
		// A fixed label for {type}; being non-null, it is cached under the type key after the
		// first lookup.
		return DEFAULT;
	}

}
