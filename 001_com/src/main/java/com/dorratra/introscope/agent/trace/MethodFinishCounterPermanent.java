/*
 * Adds a configured delta to an integer fluctuating counter each time an instrumented method
 * finishes, if the invocation passes the result filter, with the blame snapshot taken when the
 * invocation is popped. Unlike MethodFinishCounter it is final and reports itself as never shut
 * off, so the metric keeps being produced regardless of shutoff settings.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * MethodFinishCounterPermanent.
 */
public final class MethodFinishCounterPermanent extends ASingleMetricTracerFactory {
  private final int fDelta;

  public MethodFinishCounterPermanent(IAgent agent,
                             AttributeListing instrumentationTemplate,
                             ProbeIdentification customizationParameters,
                             Object sampleTracedObject) {
    super(agent,
          instrumentationTemplate,
          customizationParameters,
          sampleTracedObject);
    // Read from the probe's "delta" parameter, defaulting to 0; a delta of -1 turns each
    // qualifying finish into a decrement.
    fDelta = getIntegerParameter("delta", 0);

    Assertion.wilyAssert(false);
  }

  private final int getDelta() {
    return fDelta;
  }

  protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
    return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
  }

  /**
   * Always false, so this factory is never treated as shut off.
   */
  public boolean ITracerFactory_isShutoff() {
    return false;
  }

  public final void ITracer_startTrace(int which, InvocationData data) 
  {
    addToBlameStackIfEnabled(data);
  }

  public final void ITracer_finishTrace(int which, InvocationData data) 
  {
    // Popped before the filter check, so a rejected invocation still leaves the blame stack
    // balanced.
    BlameStackSnapshot snapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(data);
    if (invocationPassesResultFilter(data))
    {
    IIntegerFluctuatingCounterDataAccumulator counter = (IIntegerFluctuatingCounterDataAccumulator) getDataAccumulator(data);
    counter.IIntegerFluctuatingCounterDataAccumulator_add(getDelta() , snapshot);
    }
  }
}
