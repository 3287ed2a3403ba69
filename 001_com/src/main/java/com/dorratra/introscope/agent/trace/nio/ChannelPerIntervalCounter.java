/*
 * Counts, per interval, the nio channel calls that finish without throwing. Finish trace asks the
 * subclass for the invocation's accumulator and adds one incident; start does nothing.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * Counts per interval the invocations of instrumented nio channel methods
 * that did not throw an exception.
 *
 */

public abstract class ChannelPerIntervalCounter 
    extends com.dorratra.introscope.agent.trace.ABundledTracerFactory {


	protected final ReentrancyLevel fReentrancyLevel;

    protected abstract com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator 
        createDataAccumulator(final InvocationData data);
    
	public ChannelPerIntervalCounter(
		IAgent agent,
		AttributeListing parameters,
		ProbeIdentification probe,
		Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
        // Computed once at construction, with kNone as the default level.
        fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone); 
	}

    protected final com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator 
        createDataAccumulator(final String formattedMetricName) {
	    return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);		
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
    
	public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
	    // do nothing
	}

	/**
	 * Not final, unlike start, so subclasses may override it. Nothing is counted when the overhead
	 * check reports true, when the call threw, or when the accumulator is null or shut off; three
	 * successful calls in an interval add three.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        // Overhead mgr : is shut off?
        if (SocketAcceptMappingTracer.checkWithOverheadMgr()) {
            return;
        }
		if (data.hasInvocationThrownException()) {
			return;
		}
		com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator count = createDataAccumulator(data);
		if (count != null && !count.IDataAccumulator_isShutOff())
		    count.ILongIntervalCounterDataAccumulator_addSingleIncident();
	}

	/**
	 * No per-thread tracer exists to release.
	 */
	public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
	    // ignored, as there is no per-thread allocation
	}
}
