/*
 * Names HTTP client backends for Undertow. It reports a fixed type label and gives the base URI
 * formatter the shared Undertow resolver, whose getUri supplies the URI to format.
 */
package com.dorratra.introscope.agent.undertow;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.nameformatter.BaseURINameFormatter;

public class UndertowHttpClientNameFormatter extends BaseURINameFormatter {
    private static final String TYPE = "Undertow HTTP Client"; //$NON-NLS-1$

    public UndertowHttpClientNameFormatter(IAgent agent) {
        super(agent);
    }

    /**
     * The label is the same for every invocation and does not depend on the data.
     */
    public String getType(InvocationData data) {
        return TYPE;
    }

    /**
     * Returns the shared singleton on each call instead of creating a resolver per formatter.
     */
    protected HttpDataResolver getURIResolver() {
        return UndertowHttpClientDataResolver.getInstance();
    }
}
