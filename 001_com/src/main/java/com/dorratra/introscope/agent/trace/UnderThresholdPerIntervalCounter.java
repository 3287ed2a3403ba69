package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * Counts, per interval, the invocations of the traced method that complete
 * within a defined threshold.
 * <p>
 *   The class accepts a single parameter, a threshold in milliseconds; invocations
 *   whose elapsed time is at most said threshold are counted.
 *   E.g. &lt;factory type="UnderThresholdPerIntervalCounter"&gt;threshold=250&lt;/factory&gt;
 * 
 */
public final class UnderThresholdPerIntervalCounter extends ASingleMetricTracerFactory {
  private final int fThresholdInMillis;

  public UnderThresholdPerIntervalCounter(IAgent agent,
                                          AttributeListing factoryParameters,
                                          ProbeIdentification factoryIdName,
                                          Object sampleClassName) {
    super(agent, factoryParameters, factoryIdName, sampleClassName);

    // Defaults to -1 when "threshold" is absent. Then no call is ever counted, because no elapsed
    // time is at most -1. With threshold=250, a 250 ms call is counted and a 251 ms call is not.
    fThresholdInMillis = getIntegerParameter("threshold",-1);
  }

  public final void ITracer_startTrace(int intervalsSinceGC, InvocationData invocationData) {
    invocationData.storeWallClockStartTime(); //this is needed to compute the duration
    addToBlameStackIfEnabled(invocationData); //must be called before removeFromBlameStackIfEnabled() in ITracer_finishTrace
  }

  protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
    // Must stay a long interval counter, because ITracer_finishTrace casts the accumulator to
    // ILongIntervalCounterDataAccumulator.
    return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
  }

  public final void ITracer_finishTrace(int intervalsSinceGC, InvocationData invocationData) {
	// Removal runs for every call, including calls over the threshold, so each push done in
	// ITracer_startTrace is matched by a pop.
	BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);
    if (invocationData.getWallClockElapsedTimeAsInt() <= fThresholdInMillis) {
      ILongIntervalCounterDataAccumulator countingDataAccumulator
              = (ILongIntervalCounterDataAccumulator) getDataAccumulator(invocationData);
      // A shut-off accumulator skips the count, but the blame stack has already been popped above.
      if (!countingDataAccumulator.IDataAccumulator_isShutOff())
      {
    	  countingDataAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(blameStackSnapshot);
      }
    }
  }
}
