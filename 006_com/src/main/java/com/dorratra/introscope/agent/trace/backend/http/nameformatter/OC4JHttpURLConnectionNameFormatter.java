/*
 * Names HTTP backend metrics for OC4J HttpURLConnection calls by overriding the type label with a
 * fixed string and the data resolver with an OC4J-specific singleton.
 */
package com.dorratra.introscope.agent.trace.backend.http.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.OC4JHttpURLConnectionDataResolver;

public class OC4JHttpURLConnectionNameFormatter extends HttpURLConnectionNameFormatter {
    private static String defaultType = "OC4JHttpURLConnection";

    public OC4JHttpURLConnectionNameFormatter(IAgent agent)
    {
        super(agent);
    }

    @Override
    public String getType(InvocationData data) {
        // Ignores the invocation data, so every call through this formatter gets the same type
        // label.
        return defaultType;
    }

    @Override
    public HttpDataResolver getURIResolver() {
        return OC4JHttpURLConnectionDataResolver.getInstance();
    }
}
