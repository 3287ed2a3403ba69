package com.dorratra.introscope.agent.spring.reactive;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpBackendStartTracer;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Implementation of backend tracer for asynchronous Spring delegating calls to
 * Netty HTTP client.
 */
public class AsyncNettyHttpBackendStartTracer extends AsyncHttpBackendStartTracer {

    /**
     * Adds no behaviour of its own; all backend start tracing comes from
     * AsyncHttpBackendStartTracer.
     */
    public AsyncNettyHttpBackendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

}
