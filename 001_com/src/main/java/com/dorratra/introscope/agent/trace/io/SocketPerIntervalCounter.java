package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * Class which is able to trace network I/O traffic per interval.
 * Extends abstract class which knows how to format the socket metric.
 */
public abstract class SocketPerIntervalCounter extends ASocketCounter {

	protected final ReentrancyLevel fReentrancyLevel;

	protected abstract ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData data);

	/**
	 * Constructor.
	 * 
	 * @param agent The agent object associated with this tracer.
	 * @param attributes The listing of attributes that are the configuration for this tracer.
	 * @param probeId All the data about this tracer.
	 * @param tracedObjectSample A sample of the object that is being traced.
	 */
	public SocketPerIntervalCounter(IAgent agent, AttributeListing attributes, ProbeIdentification probeId, Object tracedObjectSample) {
		super(agent, attributes, probeId, tracedObjectSample);
		// Computed once at construction from a kNone baseline and returned unchanged afterwards.
		this.fReentrancyLevel = this.calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	/**
	 * See abstract base class definition.
	 */
	protected final ILongIntervalCounterDataAccumulator createDataAccumulator(String formattedMetricName) {
		return this.getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
	}

	/**
	 * See Interface definition.
	 * 
	 * @return The re-entrancy level calculated at construction, based on "none".
	 */
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return this.fReentrancyLevel;
	}

	/**
	 * See Interface definition.
	 * 
	 * @return Always returns "not shut off"
	 */
	public final boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * Nothing is done on start. Counting happens on finish, once it is known whether the
	 * invocation threw.
	 */
	public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// In these two low-overhead modes no metric is produced at all.
		if ((OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode()) 
				|| (OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode())) {
			return;		//do not produce any metrics;
		}
		
		// Only required sockets are counted, and only when the invocation returned normally.
		if (data.isSocketRequired() && !data.hasInvocationThrownException()) {
			// Cast assumes that whatever was stored as the partial formatted name is a
			// SocketFormatMetricsCache.
			SocketFormatMetricsCache cache = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();
			if (cache != null) {
				// If slot 4 is still null, getAccumulator runs before the quantity is increased.
				if (cache.getAccumulators(4) == null) {
					this.getAccumulator(data);
				}
				this.increaseCacheQuantity(cache);
			} else {
				// A required socket without a cache only raises an assertion; nothing is counted.
				Assertion.wilyAssert("Cache should not be null if socket is required! Invocation is "+data.getInvocationObject()+ " and method is "+data.getProbeInformation().getProbeIdentification().getRuntimeFullClassName()+";"+data.getProbeInformation().getProbeIdentification().getProbeMethodName()+data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor());
			}
		}
	}

	protected abstract void increaseCacheQuantity(SocketFormatMetricsCache cache);
	/**
	 * See Interface definition.
	 * 
	 * A no-op for socket per interval counter.
	 */
	public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
	}
}
