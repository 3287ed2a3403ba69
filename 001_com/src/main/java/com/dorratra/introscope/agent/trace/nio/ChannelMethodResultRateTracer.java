package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * Adds the numeric result of instrumented nio channel methods to a rate.
 * Subclasses are required to define a method that can map an InvocationData
 * to an accumulator.
 * 
 */
public abstract class ChannelMethodResultRateTracer
        extends
            com.dorratra.introscope.agent.trace.ABundledTracerFactory
        implements
            com.dorratra.introscope.agent.trace.ITracer {

    protected final ReentrancyLevel fReentrancyLevel;

    public ChannelMethodResultRateTracer(
            IAgent agent,
            AttributeListing parameters,
            ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    }

    
    /**
     * Creates a data accumulator for the given invocation data.
     */
    protected abstract com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator
            createDataAccumulator(InvocationData data);
    
    
    /**
     * Creates a data accumulator for the given formatted metric name.
     */
    protected final com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator
            createDataAccumulator(final String formattedMetricName) {
        return getDataAccumulatorFactory()
                .safeGetIntegerRateDataAccumulator(formattedMetricName);
    }

    /**
     * This implementation is reentrancy safe.
     */
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReentrancyLevel;
    }

    public final boolean ITracerFactory_isShutoff() {
        return false;
    }

    /**
     * The result exists only after the call returns, so all of the work happens in finish.
     */
    public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // do nothing
    }

    public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        // Overhead mgr : is shut off?
        if (SocketAcceptMappingTracer.checkWithOverheadMgr()) {
            return;
        }
        // A null or shut-off accumulator means nothing is recorded for this invocation.
        com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator rate = createDataAccumulator(data);
        if (rate == null || rate.IDataAccumulator_isShutOff()) {
            return;
        }

        if (data.hasMethodResultAvailable()) {
            Object returnValue = data.getInvocationReturnValueAsObject();
            // A null result is skipped silently. A non-Number result triggers an assertion
            // instead.
            if (returnValue == null) {
                return;
            }
            if (returnValue instanceof Number) {
                // Number.intValue narrows larger values. For example, a Long result of 3 adds 3
                // incidents at once.
                int returnValueAsInt = ((Number) returnValue).intValue();
                rate.IIntegerRateDataAccumulator_addBatchIncidents(returnValueAsInt);
            } else {
                Assertion.wilyAssert("Instrumented method return value is not a Number");
            }
        } else {
            Assertion.wilyAssert("Instrumented method has no return value");
        }
    }

    public final void ITracerFactory_releaseTracer(int tracerIndex,
            ITracer tracer) {
        // ignored, as there is no per-thread allocation
    }

}
