/*
 * Adds a configured delta to an integer fluctuating counter each time an instrumented method
 * finishes, but only for invocations that pass the result filter. Start only pushes the invocation
 * onto the blame stack, and finish pops it and passes the resulting snapshot to the counter.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * MethodFinishCounter.
 */
public class MethodFinishCounter extends ASingleMetricTracerFactory {
  private final int fDelta;

  public MethodFinishCounter(IAgent agent,
                             AttributeListing instrumentationTemplate,
                             ProbeIdentification customizationParameters,
                             Object sampleTracedObject) {
    super(agent,
          instrumentationTemplate,
          customizationParameters,
          sampleTracedObject);
    // Comes from the probe's "delta" parameter; without it the default of 0 is used, so each
    // finish adds 0 and the counter never moves.
    fDelta = getIntegerParameter("delta", 0);

    Assertion.wilyAssert(false);
  }

  private final int getDelta() {
    return fDelta;
  }

  protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
    return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
  }

  public final void ITracer_startTrace(int which, InvocationData data) 
  {
    addToBlameStackIfEnabled(data);
  }

  public final void ITracer_finishTrace(int which, InvocationData data) 
  {
    // The pop happens before the filter test so the blame stack is unwound even for invocations
    // the filter rejects.
    BlameStackSnapshot snapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(data);
    if (invocationPassesResultFilter(data))
    {
    IIntegerFluctuatingCounterDataAccumulator counter = (IIntegerFluctuatingCounterDataAccumulator) getDataAccumulator(data);
    counter.IIntegerFluctuatingCounterDataAccumulator_add(getDelta() , snapshot);
    }
  }
}
