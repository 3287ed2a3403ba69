/*
 * Counts invocations of a probed method per interval without timing them. Start pushes onto the
 * blame stack when enabled. Finish pops it and, if the invocation passes the result filter, adds
 * one incident with the blame snapshot to a long interval counter, unless that accumulator is shut
 * off.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

public class PerIntervalCounter extends ASingleMetricTracerFactory
{
	public PerIntervalCounter(IAgent agent, AttributeListing pluginParameters,
			ProbeIdentification tracedMethod, Object tracedObject)
	{
		super(agent, pluginParameters, tracedMethod, tracedObject);
	}

	public void ITracer_startTrace(int factoryIndex, InvocationData invocationData)
	{
		addToBlameStackIfEnabled(invocationData);
	}

  protected final IDataAccumulator createDataAccumulator(String metricName)
  {
	return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
  }

public void ITracer_finishTrace(int factoryIndex, InvocationData invocationData)
	{
		// Popped before the filter test, so an invocation the filter rejects still leaves the
		// blame stack balanced.
		BlameStackSnapshot blameStack = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);
		
	  if (invocationPassesResultFilter(invocationData)) 
	  {
		ILongIntervalCounterDataAccumulator accumulator = 
		  (ILongIntervalCounterDataAccumulator)getDataAccumulator(invocationData);
		if (!accumulator.IDataAccumulator_isShutOff())
		{
		  accumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(blameStack);
		}
	  } 
	}
}
