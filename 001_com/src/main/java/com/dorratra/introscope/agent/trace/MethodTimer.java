/*
 * Times each instrumented call by wall clock and records it in an integer average metric. Start
 * stores the wall-clock start on the InvocationData and pushes the blame stack. Finish pops the
 * blame stack and records the elapsed time as an int, with that snapshot, unless the accumulator
 * is shut off.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * Customizable timer
 */
public final class MethodTimer extends ASingleMetricTracerFactory
{
  public MethodTimer(IAgent agent,
               AttributeListing instrumentationTemplate,
               ProbeIdentification customizationParameters,
               Object sampleTracedObject)
    {
    super(agent,
            instrumentationTemplate,
            customizationParameters,
            sampleTracedObject);
  }

  public void ITracer_startTrace(int which, InvocationData data) 
  {
    // The start time must be stored here, since getWallClockElapsedTimeAsInt at finish measures
    // from this value.
    data.storeWallClockStartTime();
    addToBlameStackIfEnabled(data);
  }

  protected final IDataAccumulator createDataAccumulator(
    String formattedMetricName)
  {
    return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
  }

  public void ITracer_finishTrace(int which, InvocationData args) 
  {
    // Popped before the shutoff check, so the blame stack stays balanced even when no data point
    // is recorded.
    BlameStackSnapshot snapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(args);
    IIntegerAverageDataAccumulator average = (IIntegerAverageDataAccumulator) getDataAccumulator(args);
    if(!average.IDataAccumulator_isShutOff())
    {
      average.IIntegerAggregatingDataAccumulator_recordDataPoint(args.getWallClockElapsedTimeAsInt(), snapshot);
    }
  }
}
