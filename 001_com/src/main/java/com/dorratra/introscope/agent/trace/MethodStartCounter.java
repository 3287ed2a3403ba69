/*
 * Adds a configured delta to an integer fluctuating counter each time an instrumented method
 * starts. The count uses the blame snapshot returned by the push onto the blame stack. Finish only
 * pops that entry, so a call is counted whether or not it completes normally.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * MethodStartCounter.
 */
public final class MethodStartCounter extends ASingleMetricTracerFactory {
  private final int fDelta;

  public MethodStartCounter(IAgent agent,
                          AttributeListing instrumentationTemplate,
                          ProbeIdentification customizationParameters,
                          Object sampleTracedObject) {
    super(agent,
          instrumentationTemplate,
          customizationParameters,
          sampleTracedObject);
    // Taken from the probe's "delta" parameter, defaulting to 0; with a delta of 2 each start adds
    // 2 to the counter.
    fDelta = getIntegerParameter("delta", 0);

    Assertion.wilyAssert(agent != null);
  }

  private final int getDelta() {
    return fDelta;
  }

  protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
    return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
  }

  public final void ITracer_startTrace(int which, InvocationData data) 
  {
    // The snapshot comes from the push itself because the count is recorded at start, before any
    // finish-time snapshot exists.
    BlameStackSnapshot snapshot = addToBlameStackIfEnabledAndReturnSnapshot(data);    

    IIntegerFluctuatingCounterDataAccumulator counter = (IIntegerFluctuatingCounterDataAccumulator) getDataAccumulator(data);
    counter.IIntegerFluctuatingCounterDataAccumulator_add(getDelta(), snapshot);
  }

  public final void ITracer_finishTrace(int which, InvocationData data) 
  {
    // Only pops the blame stack entry pushed in ITracer_startTrace; no value is recorded here.
    removeFromBlameStackIfEnabled(data);
  }
}
