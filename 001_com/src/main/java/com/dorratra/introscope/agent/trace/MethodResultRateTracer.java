/*
 * Turns the numeric return value of each instrumented call into a batch of incidents on an integer
 * rate metric, using the snapshot popped from the blame stack at finish. A null return records
 * nothing. A Number is truncated with intValue, so 3.9 adds 3 incidents and -2.5 passes -2. A
 * non-Number return, or no available result, is reported through Assertion.wilyAssert, and nothing
 * is recorded.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class MethodResultRateTracer extends ASingleMetricTracerFactory
{
  public MethodResultRateTracer(
    IAgent agent,
    AttributeListing probeTemplate,
    ProbeIdentification customizationParameters,
    Object probedObject)
  {
    super(
      agent,
      probeTemplate,
      customizationParameters,
      probedObject);
  }

  public void ITracer_startTrace(int which, InvocationData args)
  {
    addToBlameStackIfEnabled(args);
  }

  protected final IDataAccumulator createDataAccumulator(
    String formattedMetricName)
  {
    return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(formattedMetricName);
  }

  public void ITracer_finishTrace(int which, InvocationData args)
  {
    
    // Popped first so the blame stack is unwound on every path, including the early return for a
    // null value.
    BlameStackSnapshot snapshot =
      removeFromBlameStackIfEnabledAndReturnSnapshot(args);

    
    IIntegerRateDataAccumulator rate =
      (IIntegerRateDataAccumulator) getDataAccumulator(args);
    
    if(!rate.IDataAccumulator_isShutOff())
    {
      if(args.hasMethodResultAvailable())
      {
        Object returnValue = args.getInvocationReturnValueAsObject();
        
        if(returnValue == null)
          return;
        else if(returnValue instanceof Number)
        {
          // Long values beyond int range are narrowed by intValue, so the count comes from their
          // low 32 bits.
          int returnValueAsInt = ((Number)returnValue).intValue();
          rate.IIntegerRateDataAccumulator_addBatchIncidents(returnValueAsInt, snapshot);
        }
        else
          Assertion.wilyAssert("Instrumented method return value is not a Number");
      }
      else
        Assertion.wilyAssert("Instrumented method has no return value");
    }
  }
}
