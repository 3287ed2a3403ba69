/*
 * Ends asynchronous Apache CXF web client backend traces and adds status lookups on top of
 * AsyncHttpBackendEndTracer. The status code and the status message are both read through the one
 * ApacheCxfWebClientDataResolver held in a field, which is passed the agent and the invocation
 * data. Finishing a trace is left entirely to the superclass.
 */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpBackendEndTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.ApacheCxfWebClientDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.util.properties.AttributeListing;

public class ApacheCxfWebClientAsyncBackendEndTracer extends AsyncHttpBackendEndTracer {

    /**
     * Taken from getInstance when the tracer is built. isNullDataResolver lets callers check it
     * before the status getters use it.
     */
    protected HttpDataResolver dataResolver = ApacheCxfWebClientDataResolver.getInstance();


    public ApacheCxfWebClientAsyncBackendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, parameters, probeIdentification, sampleTracedObject);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    	super.ITracer_finishTrace(tracerIndex, invocationData);
    }
    
    

    public int getHttpStatusCode(InvocationData invocationData) {
        return dataResolver.getHttpStatusCode(agent, invocationData);
    }

    public String getHttpStatusMessage(InvocationData invocationData) {
        return dataResolver.getHttpStatusMessage(agent, invocationData);
    }

    public boolean isNullDataResolver() {
        return dataResolver == null;
    }

}
