/*
 * Records the CPU time used by each instrumented invocation as a long average metric. The CPU
 * usage reporter is looked up lazily through the agent's service administrator and cached in
 * static fields shared by every instance. A failed lookup, or a failed CPU read, sets the hopeless
 * flag so no later lookup or recording happens. Start stores a CPU reading on the InvocationData
 * only if none is set yet. Finish takes an end reading if none is set and records the non-negative
 * difference with the blame snapshot unless the accumulator is shut off.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.InformationNotAvailableException;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * Customizable CPU timer.
 */
public final class MethodCPUTimer extends ASingleMetricTracerFactory 
{
  /**
   * Once true, getCPUUsageReporter stops trying to look up a reporter; only
   * debug_resetCPUUsageReporter sets it back to false.
   */
  private static boolean fHopeless = false;
  private static ICpuUsageReporter fReporter = null;

  private static ICpuUsageReporter getCPUUsageReporter(IAgent agent)
  {
    // The unsynchronized check keeps the common path lock-free; lookupCPUUsageReporter repeats the
    // same test under the class lock so concurrent first callers perform a single lookup.
    if (!fHopeless && fReporter == null)
    {
      lookupCPUUsageReporter(agent);
    }
    
    return fReporter;
  }
  
  private static synchronized void lookupCPUUsageReporter(IAgent agent)
  {
    if (!fHopeless && fReporter == null)
    {
      try
      {
        fReporter = agent.IAgent_getServiceAdministrator().getCpuUsageReporter();
      }
      catch (InformationNotAvailableException e)
      {
        fHopeless = true;
        fReporter = null;
        agent.IAgent_getModuleFeedback().error(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Tracer_CPU_Timer_Support_Not_Available_Message"));
      }
      catch(ThreadDeath e2)
      {
          throw e2;
      }
      catch(Throwable e)
      {
        // Any other failure is treated like unavailable information: the lookup is given up for
        // good and the exception is logged verbosely.
        fHopeless = true;
        fReporter = null;
        agent.IAgent_getModuleFeedback().error(agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_CPU_Timer_Support_Error_Message", e.toString()));
        agent.IAgent_getModuleFeedback().verbose(e);
      }
    }
  }

  /**
   * Used after a failed CPU read, so every MethodCPUTimer in the process stops recording, not just
   * the one that hit the failure.
   */
  private static synchronized void clearCPUUsageReporter()
  {
    fHopeless = true;
    fReporter = null;
  }
  
  /**
   * This method should <b>only</b> be used by test code. 
   */
  static synchronized void debug_resetCPUUsageReporter()
  {
    fHopeless = false;
    fReporter = null;
  }
  
  public MethodCPUTimer(IAgent agent,
                 AttributeListing instrumentationTemplate,
                 ProbeIdentification customizationParameters,
                 Object sampleTracedObject)
  {
                 super(agent,
                         instrumentationTemplate,
                         customizationParameters,
                         sampleTracedObject);
    
    // Look up the shared reporter eagerly.
    getCPUUsageReporter(agent);
  }

  public void ITracer_startTrace(int which, InvocationData data)
  {
    ICpuUsageReporter reporter = getCPUUsageReporter(getAgent());
    
    // A negative start time means none has been stored, so a reading already on this
    // InvocationData is kept.
    if (reporter != null && data.getCPUStartTime() < 0)
    {
      data.setCPUStartTime(getCPUUsage(reporter));
    }
    
    addToBlameStackIfEnabled(data);
  }

  protected final IDataAccumulator createDataAccumulator(String formattedMetricName)
  {
    return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricName);
  }


  public void ITracer_finishTrace(int which, InvocationData data)
  {
    // The blame stack entry is popped before the reporter check so it stays balanced with the push
    // in ITracer_startTrace even when no CPU time can be recorded.
    BlameStackSnapshot snapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(data);
    
    ICpuUsageReporter reporter = getCPUUsageReporter(getAgent());
    
    if (reporter != null)
    {
      long startTime = data.getCPUStartTime();
      // If start found no reporter, the start time stays negative and nothing is recorded for this
      // call.
      if (startTime >= 0)
      {
        long endTime = data.getCPUFinishTime();
        // A finish time already stored on the data is reused; otherwise a fresh reading is taken
        // and saved back.
        if (endTime < 0)
        {
          endTime = getCPUUsage(reporter);
          data.setCPUFinishTime(endTime);
        }

        ILongAverageDataAccumulator average = 
          (ILongAverageDataAccumulator) getDataAccumulator(data);
        
        if ( ! average.IDataAccumulator_isShutOff())
        {
          average.ILongAggregatingDataAccumulator_recordDataPoint(
              elapsedTime(startTime, endTime), snapshot);
        }
      }
    }
  }
  
  /**
   * Clamps to zero: start 500 and finish 800 give 300, while start 900 and finish 800, or equal
   * readings, give 0.
   */
  private long elapsedTime(long start, long finish)
  {
    return (finish > start) ? finish - start : 0;
  }
  
  /**
   * On failure the shared reporter is cleared for all instances and 0 is returned; a zero end
   * reading makes elapsedTime return 0 for any positive start.
   */
  private long getCPUUsage(ICpuUsageReporter reporter)
  {
    try
    {
      return reporter.ICpuUsageReporter_getCpuUsage();
    }
    catch (InformationNotAvailableException e)
    {
      clearCPUUsageReporter();
      getAgent().IAgent_getModuleFeedback().debug("Misconfigured platform monitor threw an exception when attempting to access per thread CPU usage");
      getAgent().IAgent_getModuleFeedback().debug(e);
    }

    return 0;
  }
}
