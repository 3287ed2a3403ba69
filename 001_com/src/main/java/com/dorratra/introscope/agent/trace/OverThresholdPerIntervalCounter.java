/*
 * Counts, per interval, the invocations of a probed method whose wall-clock elapsed time exceeds a
 * configured threshold. Start records the wall-clock start time and pushes onto the blame stack
 * when enabled. Finish pops it, reads the elapsed time and, above the threshold, adds one incident
 * with the blame snapshot to a long interval counter, unless that accumulator is shut off.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

public final class OverThresholdPerIntervalCounter extends ASingleMetricTracerFactory
{
	private final int fThresholdInMillis;

	
	public OverThresholdPerIntervalCounter(IAgent agent, AttributeListing pluginParameters,
			ProbeIdentification tracedMethod, Object tracedObject)
	{
		super(agent, pluginParameters, tracedMethod, tracedObject);
		// A missing "threshold" gives -1, so any elapsed value of 0 or more passes the strict test
		// below and is counted; with 100, an elapsed value of 101 counts but 100 does not.
		fThresholdInMillis = getIntegerParameter("threshold", -1);
	}

	
	public final void ITracer_startTrace(int factoryIndex, InvocationData invocationData)
	{
		invocationData.storeWallClockStartTime();
		addToBlameStackIfEnabled(invocationData);		
	}

	
	protected final IDataAccumulator createDataAccumulator(String metricName)
	{
	  return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
	}

	
	public final void ITracer_finishTrace(int factoryIndex, InvocationData invocationData)
	{
		// Popped before the threshold test, so every finish balances the push made at start,
		// whether or not it is counted.
		BlameStackSnapshot blameStack = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);
		
	  int elapsedTime = invocationData.getWallClockElapsedTimeAsInt();
	  if (elapsedTime > fThresholdInMillis)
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
