/*
 * Traces outgoing HttpURLConnection calls as backend calls on top of BaseHttpBackendTracer, but
 * lets the base class act only when HttpURLConnectionTracerHelper accepts the invocation. On an
 * accepted start it first marks the invocation object through HttpResponseHelper, then delegates.
 * Finish asks the helper a separate question about the same InvocationData, so start and finish
 * both depend on the helper's view of that data. The overrides supply the
 * HttpURLConnectionDataResolver singleton, turn off errors for error status codes, show the status
 * code when an exception is thrown, and decode special characters in raw URLs.
 */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpURLConnectionDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.helper.HttpResponseHelper;
import com.dorratra.introscope.agent.trace.backend.http.helper.HttpURLConnectionTracerHelper;
import com.dorratra.introscope.agent.trace.utilities.UrlUtilities;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class HttpURLConnectionBackendTracer extends BaseHttpBackendTracer {

    private static Module module = new Module("HttpURLConnectionBackendTracer");
    
    public HttpURLConnectionBackendTracer(IAgent agent, final AttributeListing parameters, ProbeIdentification probe,
            Object tracedObject) {
        super(agent, parameters, probe, tracedObject);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // If the helper rejects the data, nothing happens here: the object is not marked, nothing
        // is logged and the base start is skipped.
        if (HttpURLConnectionTracerHelper.startBackedTrace(data, feedback)) {
            final Object invocationObject = data.getInvocationObject();
            // The marking happens before the base start runs, and only for accepted invocations.
            HttpResponseHelper.setBackendCalledAttribute(invocationObject, feedback);

            if (feedback.isDebugEnabled(module))
                feedback.debug(module, "ITracer_startTrace - Starting a BACKEND Trace");

            super.ITracer_startTrace(tracerIndex, data);
        }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        // The base finish runs only when the helper reports a started trace for this data, just as
        // the base start ran only after the helper accepted it.
        if (HttpURLConnectionTracerHelper.backendTraceStarted(data)) {
            if (feedback.isDebugEnabled(module))
                feedback.debug(module, "ITracer_finishTrace - Finishing a BACKEND Trace");

            super.ITracer_finishTrace(tracerIndex, data);
        }
    }
    
    @Override
    protected boolean generateErrorForErrorStatusCode() {
        return false;
    }
    
    @Override
    protected boolean showStatusCodeIfExceptionThrown() {
        return true;
    }

    @Override
    public HttpDataResolver getDataResolver() {
        return HttpURLConnectionDataResolver.getInstance();
    }

    @Override
    protected String getRawURL(String urlStr) {
        // A null or empty URL is handed back unchanged, so decodeSpecialChars is never called with
        // either.
        if (urlStr == null || urlStr.isEmpty())
            return urlStr;
        
        return UrlUtilities.decodeSpecialChars(urlStr);
    }

}
