/*
 * Counts exits of a traced method into an integer fluctuating counter named by the component name.
 * Each finish adds the configured delta through a shared combining updater. Start stores the
 * wall-clock start time on the data before the superclass start, and that time is passed along
 * with each update.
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
import com.dorratra.wilyassert.Assertion;

/**
 *	Counts each exit, adding the configured "delta" to the count.
 */
public class MethodFinishCounter extends ASingleMetricTracerFactory  
{

	private final int fDelta;
		
	public MethodFinishCounter(IAgent agent, AttributeListing config, ProbeIdentification pi, Object sampleCalleeObj)
	{
		super(agent, config, pi, sampleCalleeObj);
		// Without a "delta" parameter the default is 0, so each exit adds 0; with delta 1, three
		// exits add 3.
		fDelta = getIntegerParameter("delta", 0);
	
		// This tracer should never be used, so assert test if it is
		Assertion.wilyAssert(false);
	}
	
	private final int getDelta()
	{
		return fDelta;
	}
	
    private static final IUpdater updater = UpdaterFactory.getCombiningUpdater();
 	
	public final void ITracer_startTrace(int internalID, InvocationData data) 
	{
		// Stored before the superclass start so that doOnEndTrace can read it at the end.
		data.storeWallClockStartTime();
		super.ITracer_startTrace(internalID, data);
	}
	
    protected IRepository getRepository(InvocationData data, ISharedMetricHolder holder)
    {
    	// Each call builds a new RepositoryFactory bound to the agent's accumulator factory.
    	RepositoryFactory rf = new RepositoryFactory(getAgent().IAgent_getDataAccumulatorFactory(), fHighConcurrency);
    	return rf.safeGetIntegerFluctuatingCounterDataAccumulator(getComponentName(data), holder);
    }
	
	protected void doOnStartTrace(int internalID, IStackElement data, ISingleMetricHolder mh)
	{
		// pass
	}

	protected void doOnEndTrace(int internalID, IStackElement data, ISingleMetricHolder mh) 
	{
		final long startTime = data.getWallClockStartTime();
		final int hashCode = data.hashCode();
		
		// A missing holder or a missing repository leaves the counter unchanged.
		if (mh != null)
		{
			IRepository rep = mh.getRepository();
			if (rep != null)
			{
				// The delta is the amount added, not a measured time.
				rep.update(updater, getDelta(), startTime, hashCode);
			}
		}
	}
	
}
