/*
 * Wraps the asynchronous frontend correlation tracer so that, for an invocation the Netty frontend
 * start tracer has marked as skipped, both start and finish return without doing anything; every
 * other invocation goes straight to the parent.
 */
package com.dorratra.introscope.agent.spring.reactive;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncFrontendCorrelationTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class AsyncNettyFrontendCorrelationTracer extends AsyncFrontendCorrelationTracer {

    public AsyncNettyFrontendCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Reads the skip flag under the exact key the frontend start tracer writes into the
     * InvocationData. A missing flag (null) means trace normally, so the key string must stay
     * identical in both classes.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        Boolean skipped = (Boolean)data.get("AsyncNettyHttpFrontendStartTracer.skipped");
        if (skipped!=null && skipped) {
            return;
        }
        super.ITracer_startTrace(tracerIndex, data);
    }

    /**
     * Uses the same check as start, so a skipped invocation never reaches the parent's finish
     * either.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        Boolean skipped = (Boolean)data.get("AsyncNettyHttpFrontendStartTracer.skipped");
        if (skipped!=null && skipped) {
            return;
        }
        super.ITracer_finishTrace(tracerIndex, data);
    }


}
