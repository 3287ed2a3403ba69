/*
 * Counts one incident per finished invocation in an integer rate metric. Start pushes the
 * invocation onto the blame stack. Finish pops it and adds a single incident with the resulting
 * snapshot, unless the accumulator is shut off.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * Customizable rate tracer
 */
public final class MethodRateTracer extends ASingleMetricTracerFactory
{
  public MethodRateTracer(IAgent agent,
               AttributeListing instrumentationTemplate,
                  ProbeIdentification customizationParameters,
               Object sampleTracedObject)
    {
    super(agent,
            instrumentationTemplate,
            customizationParameters,
            sampleTracedObject);
  }

  public void ITracer_startTrace(int which, InvocationData data) {
    addToBlameStackIfEnabled(data);
  }

  protected final IDataAccumulator createDataAccumulator(String formattedMetricName)
  {
    return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(formattedMetricName);
  }

  public void ITracer_finishTrace(int which, InvocationData data) 
  {    
    // The blame stack is popped before the shutoff check so it stays matched with the push at
    // start even when nothing is recorded.
    BlameStackSnapshot snapshot =
      removeFromBlameStackIfEnabledAndReturnSnapshot(data);

    IIntegerRateDataAccumulator rate = 
      (IIntegerRateDataAccumulator) getDataAccumulator(data);

    if ( ! rate.IDataAccumulator_isShutOff())
    {
      // One call counts as exactly one incident, whatever the method returned or threw.
      rate.IIntegerRateDataAccumulator_addSingleIncident(snapshot);
    }
  }
}
