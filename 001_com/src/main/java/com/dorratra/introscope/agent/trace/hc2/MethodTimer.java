/*
 * Times each call of a traced method. ITracer_startTrace stores the wall clock start on the
 * invocation before the superclass start runs. getRepository supplies an integer average
 * accumulator named after the component. doOnEndTrace then feeds the elapsed time into that
 * repository through one static combining updater shared by every MethodTimer. The start hook
 * stays empty because the start time is already stored.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.util.properties.AttributeListing;

/**
 *	Records the wall clock time of each call as an average response time metric.
 */
public class MethodTimer extends ASingleMetricTracerFactory
{

	private static final IUpdater updater = UpdaterFactory.getCombiningUpdater();

	public MethodTimer(IAgent agent, AttributeListing config, ProbeIdentification pi, Object sampleCalleeObj)
	{
		super(agent, config, pi, sampleCalleeObj);
	}

	public void ITracer_startTrace(int internalID, InvocationData data)
	{
		// doOnEndTrace measures from this start time.
		data.storeWallClockStartTime();
		super.ITracer_startTrace(internalID, data);
	}

	protected IRepository getRepository(InvocationData data, ISharedMetricHolder holder)
	{
		// A new factory is built on each call from the agent's accumulator factory and the high
		// concurrency flag.
		RepositoryFactory rf = new RepositoryFactory(getAgent().IAgent_getDataAccumulatorFactory(), fHighConcurrency);
		return rf.safeGetIntegerAverageDataAccumulator(getComponentName(data), holder);
	}

	protected void doOnStartTrace(int internalID, IStackElement data, ISingleMetricHolder mh)
	{
		// pass
	}

	protected void doOnEndTrace(int internalID, IStackElement data, ISingleMetricHolder mh)
	{
		// Without a holder or repository the call is not timed.
		if (mh != null)
		{
			IRepository rep = mh.getRepository();
			if (rep != null)
			{
				long endTime = data.getWallClockFinishTime();
				// Example: a start of 1000 and a finish of 1250 give a data point of 250, stamped
				// at 1250; the invocation's hash code goes in as the last argument.
				rep.update(updater, endTime - data.getWallClockStartTime(), endTime, data.hashCode());
			}
		}
	}

}
