/*
 * Keeps a live count of how many invocations of a probed method are in progress: startTrace
 * increments a fluctuating integer counter and finishTrace decrements it. When canUseCaching
 * allows, one counter named by getFormattedName is created in the constructor and this object
 * serves as the tracer for every call. Otherwise allocateTracer names a counter from the
 * InvocationData. It then either stores that counter in the data and returns this, or wraps it in
 * a Counter tracer. The count only returns to its baseline if each start is matched by a finish on
 * the same counter.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.util.properties.AttributeListing;

public class ConcurrentInvocationCounter extends ABundledTracerFactory implements ITracer {

	/**
	 * Asks calculateReentrancyLevel for the level, passing kNone as the value it starts from.
	 */
	private final ReentrancyLevel fReentrancyLevel= calculateReentrancyLevel(ReentrancyLevel.kNone);
	/**
	 * Null when caching is not available; that null is what switches every tracer method onto the
	 * per-invocation path.
	 */
	private final IIntegerFluctuatingCounterDataAccumulator fDataAccumulator;
	
	public ConcurrentInvocationCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fDataAccumulator= cacheDataAccumulator();
	}
	private final IIntegerFluctuatingCounterDataAccumulator cacheDataAccumulator() {
		if (canUseCaching())
			return createDataAccumulator(getFormattedName());
		return null;
	}
	protected final IIntegerFluctuatingCounterDataAccumulator createDataAccumulator(String formattedMetricName) {
		return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
	}
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	/**
	 * Without a cached counter there is no single accumulator whose shut-off state could be
	 * reported, so the factory reports itself active.
	 */
	public boolean ITracerFactory_isShutoff() {
		if (fDataAccumulator != null)
			return fDataAccumulator.IDataAccumulator_isShutOff();
		return false;
	}

	/**
	 * With a cached counter nothing needs allocating, so the same instance handles every
	 * invocation.
	 */
	public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
		if (fDataAccumulator != null)
			return this;
		IIntegerFluctuatingCounterDataAccumulator counter= createDataAccumulator(formatParameterizedName(data));
		// On a successful store, this instance's start and finish methods later fetch the counter
		// back from the same data; otherwise the counter travels inside a dedicated Counter.
		if (data.storeConcurrentInovocationCounter(counter))
			return this;
		return new Counter(counter);
	}
	public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
		if (fDataAccumulator != null)
			fDataAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment();

		else {
			// This path relies on allocateTracer having stored the counter in this same
			// InvocationData before the trace starts.
			IIntegerFluctuatingCounterDataAccumulator counter= data.retrieveConcurrentInvocationCounter();
			counter.IIntegerFluctuatingCounterDataAccumulator_increment();
		}

	}

	public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		if (fDataAccumulator != null)
			fDataAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
		else {
			IIntegerFluctuatingCounterDataAccumulator counter= data.retrieveConcurrentInvocationCounter();
			counter.IIntegerFluctuatingCounterDataAccumulator_decrement();
		}

	}

	/**
	 * Nothing to release: the handed-out tracer is either this instance or a Counter that owns no
	 * pooled state.
	 */
	public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
	}
	/**
	 * Per-invocation tracer that ignores the InvocationData and works only on the counter it was
	 * built with.
	 */
	private static final class Counter implements ITracer {
		private final IIntegerFluctuatingCounterDataAccumulator fAccumulator;

		public Counter(IIntegerFluctuatingCounterDataAccumulator accumulator) {
			fAccumulator= accumulator;
		}
		public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
			fAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
		}
		public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
			fAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
		}
	}
}
