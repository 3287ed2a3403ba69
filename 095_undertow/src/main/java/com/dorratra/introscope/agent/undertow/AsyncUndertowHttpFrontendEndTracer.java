/*
 * Finishes an asynchronous HTTP frontend trace for Undertow. It takes the status code and message
 * from the exchange, which is the object the traced method was invoked on. Both values come from a
 * per-tracer UndertowHttpRequestHelper that the constructor connects to the tracer's feedback
 * channel.
 */
package com.dorratra.introscope.agent.undertow;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpFrontendEndTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class AsyncUndertowHttpFrontendEndTracer extends
        AsyncHttpFrontendEndTracer {

    private UndertowHttpRequestHelper helper = new UndertowHttpRequestHelper();
    
    /**
     * Hides any module field of the same name in the base class, so logging from this class is
     * tagged with this tracer's own name.
     */
    protected static Module module = new Module("AsyncUndertowHttpFrontendEndTracer"); //$NON-NLS-1$

    
    
    public AsyncUndertowHttpFrontendEndTracer(IAgent agent,
            AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);        
        // Hands the helper the feedback channel held by the base tracer, so helper errors appear
        // in the same log.
        helper.setFeedback(feedback);
    }

    
    public String getHttpStatusMessage(InvocationData data) {
        Object exchange = getExchangeObject(data);
        
        String statusMessage = helper.getHttpStatusMessage(exchange);
        
        if (statusMessage == null) {
            return null;
        } else {
            return statusMessage;
        }
    }

    public int getHttpStatusCode(InvocationData data) {
        Object exchange = getExchangeObject(data);
        return helper.getHttpStatusCode(exchange);        
    }

    private Object getExchangeObject(InvocationData data) {
        return data.getInvocationObject();
    }

    /**
     * Always false, because this tracer reads status through its helper and never through a data
     * resolver.
     */
    public boolean isNullDataResolver() {
        return false;
    }
    
    
}
