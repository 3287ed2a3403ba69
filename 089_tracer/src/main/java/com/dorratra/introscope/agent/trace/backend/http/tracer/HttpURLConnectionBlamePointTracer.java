package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.backend.http.helper.HttpURLConnectionTracerHelper;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Blame-point counterpart for HttpURLConnection, built on the aggregating base tracer and gated by
 * the same helper calls as the backend tracer. The base start runs only when startBackedTrace
 * accepts the data, and the base finish only when backendTraceStarted reports a started trace.
 * Logging goes through the agent's module feedback channel, which is taken in the constructor. The
 * reentrancy level is worked out once for each instance, starting from kNone, and the factory
 * query returns it.
 */
public class HttpURLConnectionBlamePointTracer extends BaseAggregatorHttpBackendTracer {
    private static Module module = new Module("HttpURLConnectionBlamePointTracer");
    /**
     * Field initialisers run before the constructor body, so this value is set when the object is
     * created and does not change afterwards.
     */
    private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    /**
     * Stays null until the constructor assigns it, so start and finish need a fully built
     * instance.
     */
    protected IModuleFeedbackChannel logger = null;

    public HttpURLConnectionBlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object tracedObject) {
        super(agent, parameters, probe, tracedObject);
        this.logger = agent.IAgent_getModuleFeedback();
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // The helper is given this tracer's own logger rather than the inherited feedback channel.
        if (HttpURLConnectionTracerHelper.startBackedTrace(data, this.logger)) {
            if (logger.isDebugEnabled(module))
                logger.debug(module, "ITracer_startTrace - Starting a BLAMEPOINT Trace");

            super.ITracer_startTrace(tracerIndex, data);
        }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        if (HttpURLConnectionTracerHelper.backendTraceStarted(data)) {
            if (logger.isDebugEnabled(module))
                logger.debug(module, "ITracer_finishTrace - Finishing a BLAMEPOINT Trace");

            super.ITracer_finishTrace(tracerIndex, data);
        }
    }
    
    
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return this.reentrancyLevel;
    }

}
