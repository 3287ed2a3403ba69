/*
 * Reports the calculator service's own statistics to agent data accumulators: set, calculator and
 * result-metric counts plus total time, both overall and per calculator set. Metric names are
 * built from the shared prefix and suffix constants. The four overall accumulators are created in
 * the constructor when sustainability metrics are enabled, or else on the first reportTotalMetrics
 * call. Per-set accumulators are fetched from the factory by name on every call.
 */
package com.dorratra.introscope.agent.metric.calculator;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;

public class SustainabilityMetrics
{
   boolean enabled;
   private IAgent agent;
   public static final String prefix                 = "Agent Stats|Sustainability|Calculator Service";
   public static final String calculatorSetsMetricName = prefix + ":Calculator Set Count";
   public static final String calculatorsMetricName    = prefix + ":Total Calculator Count";
   public static final String resultsMetricName        = prefix + ":Total Result Metrics";
   public static final String totalTimeMetricName      = prefix + ":Total Time (ms)";

   /**
    * Per-set metric names put the set name between this prefix and one of the suffixes below.
    */
   public static final String calculatorsPrefix     = prefix + "|Calculator Sets|";
   public static final String calculatorsSuffix     = ":Calculator Count";
   public static final String resultsSuffix         = ":Result Metrics";
   public static final String timeSuffix            = ":Time (ms)";
   
   
   /**
    * The three counters are overwritten with the latest count on each report, while total time
    * feeds an averaging accumulator that gets one data point per report.
    */
   private IIntegerFluctuatingCounterDataAccumulator calculatorSetsAccumulator = null;
   private IIntegerFluctuatingCounterDataAccumulator calculatorsAccumulator    = null;
   private IIntegerFluctuatingCounterDataAccumulator resultsAccumulator        = null;
   private IIntegerAverageDataAccumulator            totalTimeAccumulator      = null;

   /**
    * All four fields are assigned together, so a non-null calculatorSetsAccumulator means the
    * other three are set as well.
    */
   private void createAccumulators()
   {
      calculatorSetsAccumulator =  agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(calculatorSetsMetricName);
      calculatorsAccumulator    =  agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(calculatorsMetricName);
      resultsAccumulator        =  agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(resultsMetricName);
      totalTimeAccumulator      =  agent.IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(totalTimeMetricName);
   }
   
   /**
    * Accumulators are created up front only when sustainability metrics are enabled; otherwise
    * creation waits for the first totals report.
    */
   public SustainabilityMetrics(IAgent agent)
   {   
      this.agent = agent;
      if (isEnabled()) {
         createAccumulators();
      }
   }
   
   public boolean isEnabled()
   {
      return SustainabilityService.areSustainabilityMetricsEnabled();
   }
      
   public void reportTotalMetrics(int totalTime, int sets, int calcs, int res)
   {
      // Checking one field is enough because createAccumulators fills all four at once; this also
      // covers an instance built while disabled.
      if (calculatorSetsAccumulator == null) {
         createAccumulators();
      }
      calculatorSetsAccumulator.IIntegerCounterDataAccumulator_setValue(sets);
      calculatorsAccumulator.IIntegerCounterDataAccumulator_setValue(calcs);
      resultsAccumulator.IIntegerCounterDataAccumulator_setValue(res);
      totalTimeAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(totalTime);
   }

   /**
    * This method neither checks isEnabled nor caches accumulators; each call asks the factory
    * again, so repeated reports for the same set name reach the same metric names.
    */
   public void reportCalculatorSetMetrics(String name, int time, int calculators, int results)
   {
         // For a set named Web this asks for Agent Stats|Sustainability|Calculator
         // Service|Calculator Sets|Web:Calculator Count; the two lookups below swap in the results
         // and time suffixes.
         IIntegerFluctuatingCounterDataAccumulator calcsAccumulator =  agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(calculatorsPrefix + name + calculatorsSuffix);
         calcsAccumulator.IIntegerCounterDataAccumulator_setValue(calculators);

         IIntegerFluctuatingCounterDataAccumulator resAccumulator =  agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(calculatorsPrefix + name + resultsSuffix);
         resAccumulator.IIntegerCounterDataAccumulator_setValue(results);

         IIntegerAverageDataAccumulator timeAccumulator =  agent.IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(calculatorsPrefix + name + timeSuffix);
         // Time is recorded as a data point to be averaged, unlike the two counts above, which are
         // set outright.
         timeAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(time);
       
   }
}
