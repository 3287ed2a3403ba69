/*
 * Starts an asynchronous HTTP frontend trace for Undertow. It gives the base tracer an
 * Undertow-aware request helper and tells it which invocation parameter holds the request. The
 * same helper instance is returned for every invocation, and it logs through the feedback channel
 * passed to it in the constructor.
 */
package com.dorratra.introscope.agent.undertow;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpFrontendStartTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class AsyncUndertowHttpFrontendStartTracer extends
        AsyncHttpFrontendStartTracer {

    private UndertowHttpRequestHelper helper = new UndertowHttpRequestHelper();
    
    protected static Module module = new Module("AsyncUndertowHttpFrontendStartTracer"); //$NON-NLS-1$

    
    public AsyncUndertowHttpFrontendStartTracer(IAgent agent,
            AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        
        helper.setFeedback(feedback);
    }


    /**
     * The invocation data is ignored; one helper per tracer serves all calls.
     */
    protected IHttpRequestHelper getHttpRequestHelper(InvocationData data) {
        return helper;
    }


    /**
     * Uses the second invocation parameter, index 1, as the request object, whereas the backend
     * tracers read the exchange from index 0.
     */
    protected Object getHttpRequestObject(InvocationData data) {
        return data.getInvocationParameterAsObject(1);
    }
}
