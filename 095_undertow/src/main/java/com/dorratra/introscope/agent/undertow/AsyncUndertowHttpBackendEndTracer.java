/*
 * Finishes an asynchronous HTTP backend trace for Undertow. It reads the response status code and
 * message through the shared Undertow client data resolver, passing the agent and invocation data
 * to it unchanged.
 */
package com.dorratra.introscope.agent.undertow;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpBackendEndTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.util.properties.AttributeListing;

public class AsyncUndertowHttpBackendEndTracer extends
        AsyncHttpBackendEndTracer {
    /**
     * Set from the resolver singleton when the field is initialized, so each tracer of this type
     * shares the same stateless resolver.
     */
    protected HttpDataResolver dataResolver = UndertowHttpClientDataResolver.getInstance();

    public AsyncUndertowHttpBackendEndTracer(IAgent agent,
            AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public int getHttpStatusCode(InvocationData data) {
        return dataResolver.getHttpStatusCode(agent, data);
    }

    public String getHttpStatusMessage(InvocationData data) {
        return dataResolver.getHttpStatusMessage(agent, data);
    }

    /**
     * True only if the field has been reassigned to null, because the initializer always stores
     * the non-null singleton.
     */
    public boolean isNullDataResolver() {
        return dataResolver == null;
    }
    
    
}
