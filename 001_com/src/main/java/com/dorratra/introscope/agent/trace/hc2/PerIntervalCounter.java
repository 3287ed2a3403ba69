/*
 * Counts finished calls. getRepository supplies a long interval counter accumulator named after
 * the component, and doOnEndTrace applies BlamePointTracer's increaser to it once for each
 * finished call, stamped with the wall clock finish time.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.util.properties.AttributeListing;

/**
 *	Counts the calls that finish in each interval.
 */
public class PerIntervalCounter extends ASingleMetricTracerFactory
{

	public PerIntervalCounter(IAgent agent, AttributeListing config, ProbeIdentification pi, Object sampleCalleeObj)
	{
		super(agent, config, pi, sampleCalleeObj);
	}

	protected IRepository getRepository(InvocationData data, ISharedMetricHolder holder)
	{
		// A new factory is built on each call from the agent's accumulator factory and the high
		// concurrency flag.
		RepositoryFactory rf = new RepositoryFactory(getAgent().IAgent_getDataAccumulatorFactory(), fHighConcurrency);
		return rf.safeGetLongIntervalCounterDataAccumulator(getComponentName(data), holder);
	}

	protected void doOnStartTrace(int internalID, IStackElement data, ISingleMetricHolder mh)
	{
		// pass
	}

	protected void doOnEndTrace(int internalID, IStackElement data, ISingleMetricHolder mh)
	{
		// Without a holder or repository the call is not counted.
		if (mh != null)
		{
			IRepository rep = mh.getRepository();
			if (rep != null)
			{
				// The value argument is 0 because the step comes from the increaser rather than
				// from a measured value; the finish time dates the data point.
				rep.update(BlamePointTracer.getIncreaser(), 0, data.getWallClockFinishTime(), data.hashCode());
			}
		}
	}

}
