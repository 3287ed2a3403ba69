/*
 * Starts asynchronous Apache CXF web client backend traces. Request headers are written onto the
 * traced client object by calling its replaceHeader method through reflection. The HTTP method is
 * read through the shared ApacheCxfWebClientDataResolver instance.
 */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpBackendStartTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.ApacheCxfWebClientDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.properties.AttributeListing;

public class ApacheCxfWebClientAsyncBackendStartTracer extends AsyncHttpBackendStartTracer {

    protected HttpDataResolver dataResolver = ApacheCxfWebClientDataResolver.getInstance();
    /**
     * Parameter types used to look up replaceHeader(String, Object) on the client; kept per tracer
     * so each header insert reuses the same array.
     */
    private final Class<?>[] argClasses = new Class[]{String.class, Object.class};

    public ApacheCxfWebClientAsyncBackendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, parameters, probeIdentification, sampleTracedObject);
    }

    protected void insertHttpRequestHeader(InvocationData data, String header, String value) {
        // Any failure, such as a client with no matching replaceHeader, is logged twice: once as
        // an error with the message and once at debug with the stack. It is then swallowed, so the
        // traced call goes on without the header.
        try {
            Object client = data.getInvocationObject();
            ReflectionUtils.invokeMethodOnObject(client, "replaceHeader", argClasses, new Object[]{header, value});
        } catch (Exception e) {
            // Log the error
            feedback.error(module, "Failed to add request header " + header + ": " + e.getMessage());
            feedback.debug(module, "Failed to add request header " + header + ": ", e);
        }
    }

    protected String getHttpMethod(InvocationData invocationData) {
        return dataResolver.getHttpMethod(getAgent(), invocationData);
    }

}
