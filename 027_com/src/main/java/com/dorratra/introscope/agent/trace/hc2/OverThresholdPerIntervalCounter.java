/*
 * Counts, per interval, the traced calls whose wall-clock duration is above a configured
 * millisecond threshold. Start tracing records the wall-clock start time, and end tracing compares
 * the elapsed time with the threshold. A call over the threshold adds 1 to a long interval
 * counter, keyed by the formatted parameterized name, along with its start time and hash code.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class OverThresholdPerIntervalCounter extends ASingleMetricTracerFactory
{
  private final int fThresholdInMillis;
  private static final IUpdater kUpdater = UpdaterFactory.getIncreasingUpdater();

  public OverThresholdPerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification primaryProbe, Object sampleTracedObject) {
    super(agent, parameters, primaryProbe, sampleTracedObject);
    // When the parameter falls back to -1, the assertion below fails, so a threshold of zero or
    // more must be configured.
    this.fThresholdInMillis = getIntegerParameter("threshold", -1);

    Assertion.wilyAssert(this.fThresholdInMillis >= 0);
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
    // The start time is stored before the superclass runs so that end tracing can read the elapsed
    // wall-clock time.
    invocationData.storeWallClockStartTime();
    super.ITracer_startTrace(tracerIndex, invocationData);
  }

  protected IRepository getRepository(InvocationData data, ISharedMetricHolder seedRepository)
  {
    // A new factory is built on each call from the agent's accumulator factory and the
    // high-concurrency flag.
    RepositoryFactory rf = new RepositoryFactory(getAgent().IAgent_getDataAccumulatorFactory(), this.fHighConcurrency);
    return rf.safeGetLongIntervalCounterDataAccumulator(formatParameterizedName(data), seedRepository);
  }

  /**
   * Left empty because counting happens only when a call ends.
   */
  protected void doOnStartTrace(int tracerIndex, IStackElement data, ISingleMetricHolder singleMetricHolder)
  {
  }

  protected void doOnEndTrace(int tracerIndex, IStackElement data, ISingleMetricHolder singleMetricHolder)
  {
    // With no holder there is no repository to update, so the call is not counted.
    if (singleMetricHolder == null) {
      return;
    }
    // count one invocation per call whose wall-clock duration exceeds the threshold
    if (data.getWallClockElapsedTime() > this.fThresholdInMillis) {
      // The comparison is strict: with a threshold of 500, a 500 ms call is skipped and a 501 ms
      // call is counted.
      long startTime = data.getWallClockStartTime();
      int hashCode = data.hashCode();
      IRepository rep = singleMetricHolder.getRepository();
      if (rep != null) {
        rep.update(kUpdater, 1L, startTime, hashCode);
      }
    }
  }
}
