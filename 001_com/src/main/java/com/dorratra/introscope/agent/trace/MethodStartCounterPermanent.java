/*
 * Adds a configured delta to an integer fluctuating counter each time an instrumented method
 * starts, using the snapshot returned by the blame stack push. Finish only pops that entry. Unlike
 * MethodStartCounter, this factory reports itself as never shut off, so the count keeps being
 * gathered regardless of shutoff settings.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * MethodStartCounterPermanent
 */
public final class MethodStartCounterPermanent extends ASingleMetricTracerFactory {
  private final int fDelta;

  public MethodStartCounterPermanent(IAgent agent,
                          AttributeListing instrumentationTemplate,
                          ProbeIdentification customizationParameters,
                          Object sampleTracedObject) {
    super(agent,
          instrumentationTemplate,
          customizationParameters,
          sampleTracedObject);
    // From the probe's "delta" parameter, default 0; with no parameter each start adds 0.
    fDelta = getIntegerParameter("delta", 0);

    Assertion.wilyAssert(agent != null);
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
    // The push returns the snapshot directly because the value is recorded now, at method start.
    BlameStackSnapshot snapshot = addToBlameStackIfEnabledAndReturnSnapshot(data);    
    
    IIntegerFluctuatingCounterDataAccumulator counter = (IIntegerFluctuatingCounterDataAccumulator) getDataAccumulator(data);
    counter.IIntegerFluctuatingCounterDataAccumulator_add(getDelta(), snapshot);
  }

  public final void ITracer_finishTrace(int which, InvocationData data) 
  {
    removeFromBlameStackIfEnabled(data);
  }
}
