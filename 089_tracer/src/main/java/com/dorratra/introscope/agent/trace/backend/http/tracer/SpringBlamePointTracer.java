package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.backend.http.helper.SpringHttpClientTracerHelper;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Blame-point counterpart for Spring HTTP client calls, built on the aggregating base tracer.
 * Start and finish reach the base class only through SpringHttpClientTracerHelper's
 * startBackendTrace and backendTraceStarted checks. It logs through a module feedback channel
 * taken from the agent at construction, and it holds a reentrancy level computed from kNone for
 * the factory query.
 */
public class SpringBlamePointTracer extends BaseAggregatorHttpBackendTracer {

    private static Module module = new Module("SpringBlamePointTracer");
    /**
     * Computed once when the object is created, before the constructor body runs, and returned
     * unchanged by ITracerFactory_getReentrancyLevel.
     */
    private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

    protected IModuleFeedbackChannel logger = null;

    public SpringBlamePointTracer(IAgent agent, final AttributeListing parameters, ProbeIdentification probe, Object tracedObject) {
        super(agent, parameters, probe, tracedObject);
        // The channel is assigned after super returns. Start and finish both dereference it, so
        // they depend on construction having finished.
        logger = agent.IAgent_getModuleFeedback();
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {

        // Accepted data goes on to the aggregating base start; rejected data is dropped silently.
        if (SpringHttpClientTracerHelper.startBackendTrace(data, logger)) {
            if (logger.isDebugEnabled(module))
                logger.debug(module, "ITracer_startTrace - Starting a BACKEND Trace");

            super.ITracer_startTrace(tracerIndex, data);
        }

    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        // The base finish is skipped unless the helper reports that the backend trace started.
        if (SpringHttpClientTracerHelper.backendTraceStarted(data)) {
            if (logger.isDebugEnabled(module))
                logger.debug(module, "ITracer_finishTrace - Finishing a BACKEND Trace");

            super.ITracer_finishTrace(tracerIndex, data);
        }

    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return this.reentrancyLevel;
    }
}
