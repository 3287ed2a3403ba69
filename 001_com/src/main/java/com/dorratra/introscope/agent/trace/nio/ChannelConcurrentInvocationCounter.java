/*
 * Tracks how many instrumented nio channel calls are in progress for each metric name, using a
 * fluctuating integer counter: each start increments it and each finish decrements it.
 * allocateTracer fetches the counter for the formatted name and tries to store it on the
 * InvocationData. If that succeeds, the factory itself serves as the tracer and reads the counter
 * back from the data; otherwise a private Counter tracer holds the counter directly. Start and
 * finish must use the same data or Counter for the count to return to its earlier value.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * Counts the concurrent invocations of instrumented nio channel methods.
 *
 */

public abstract class ChannelConcurrentInvocationCounter extends com.dorratra.introscope.agent.trace.ABundledTracerFactory
    implements com.dorratra.introscope.agent.trace.ITracer {

    private final ReentrancyLevel fReentrancyLevel;

	public ChannelConcurrentInvocationCounter(
		IAgent agent,
		AttributeListing parameters,
		ProbeIdentification probe,
		Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
        // Computed once at construction, with kNone as the default level.
        fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone); 
	}
	
    /**
     * Creates a data accumulator for the given formatted metric name.
     */
    protected final com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator
        createDataAccumulator(final String formattedMetricName) {
        return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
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

    protected final ITracer allocateTracer(InvocationData data, String formattedName) {
        // Overhead mgr : is shut off? return null
        if (SocketAcceptMappingTracer.checkWithOverheadMgr()) {
            // When the overhead check reports true, no tracer is allocated and this call is not
            // counted.
            return null;
        }
        com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator counter =
            createDataAccumulator(formattedName);
        // Storing the counter on the invocation lets the shared factory act as the tracer; a new
        // Counter is allocated only when the data will not take it.
        if (data.storeConcurrentInovocationCounter(counter))
            return this;
        return new Counter(counter);
    }
    
	public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
	com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator counter =
	    data.retrieveConcurrentInvocationCounter();
	counter.IIntegerFluctuatingCounterDataAccumulator_increment();
	}

	public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator counter =
            data.retrieveConcurrentInvocationCounter();
        counter.IIntegerFluctuatingCounterDataAccumulator_decrement();
	}

	/**
	 * Nothing to release, because neither the factory nor a Counter holds pooled per-thread state.
	 */
	public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
	    // ignored, as there is no per-thread allocation
	}
	
	    
    
    /**
     * Fallback tracer that carries its own accumulator reference instead of reading it from the
     * invocation data.
     */
    private static final class Counter implements com.dorratra.introscope.agent.trace.ITracer {
        private final com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator fAccumulator;
        
        
        public Counter(com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator accumulator) {
            super();
            fAccumulator = accumulator;
        }

        public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
            fAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
        }

        public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {

        	fAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
        }
    }

}
