package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.SpringHttpClientDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.helper.SpringHttpClientTracerHelper;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Traces Spring HTTP client calls as backend calls, using the same gating pattern as the
 * HttpURLConnection backend tracer. SpringHttpClientTracerHelper decides whether the base start
 * runs and whether the base finish runs, and the SpringHttpClientDataResolver singleton supplies
 * the HTTP data. Unlike the HttpURLConnection tracer, it does not mark the invocation object and
 * does not override status-code handling or raw URL handling.
 */
public class SpringBackendTracer extends BaseHttpBackendTracer {
    private static Module module = new Module("SpringBackendTracer");
    
    
    public SpringBackendTracer(IAgent agent, final AttributeListing parameters, ProbeIdentification probe,
            Object tracedObject) {
        super(agent, parameters, probe, tracedObject);
    }

    @Override
    protected HttpDataResolver getDataResolver() {
        return SpringHttpClientDataResolver.getInstance();
    }


    @Override
    public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
        // The inherited feedback channel is passed to the helper. When the helper rejects the
        // data, the method neither logs nor starts a trace.
        if (SpringHttpClientTracerHelper.startBackendTrace(data, feedback)) {
            if (feedback.isDebugEnabled(module)) {
                feedback.debug(module, "ITracer_startTrace - Starting a BACKEND Trace");
            }
            super.ITracer_startTrace(tracerIndex, data);
        }

    }

    @Override
    public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) {
        // This is the finish-side gate, so the base finish runs only for data the helper reports
        // as a started backend trace.
        if (SpringHttpClientTracerHelper.backendTraceStarted(data)) {
            if (feedback.isDebugEnabled(module)) {
                feedback.debug(module, "ITracer_finishTrace - Finishing a BACKEND Trace");
            }
            super.ITracer_finishTrace(tracerIndex, data);
        }

    }
}
