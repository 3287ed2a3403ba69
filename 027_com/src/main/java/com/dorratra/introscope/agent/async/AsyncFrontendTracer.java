/*
 * Builds five metric holders for a frontend component (concurrent invocations, a response timer, a
 * per-interval count, stalls and errors), each pairing an agent metric array with a repository,
 * and updates them over an async invocation's lifecycle. The holder array is laid out by the five
 * index constants, and each update method reads slots by those same constants, so callers must
 * pass the array returned by constructAsyncComponentMetrics. Start raises the concurrent count,
 * and stall and error raise their counters when those repositories are counter repositories. End
 * and abort lower the concurrent count and, when the invocation stalled, the stall count; only end
 * records elapsed time and a per-interval update.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncVirtualStack.AsyncMetricHolder;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

/**
 * This class maintains the logic for constructing & updating the typical
 * set of metrics used by a frontend component.  Extensions of this abstract class
 * implement the abstract methods of the superclass for the API they are tracing.
 */
public abstract class AsyncFrontendTracer extends AsyncThreadFragmentTracer implements IAsyncMetricProvider, IAsyncMetricUpdater
{
	/**
	 * Slot positions in the array built by constructAsyncComponentMetrics; the update methods read
	 * holders by these indices, so construction and updates must agree, and the array size of five
	 * covers indices 0 through 4.
	 */
	public static final int kConcurrentMetricIndex = 0;
	public static final int kTimerMetricIndex = 1;
	public static final int kPerIntervalMetricIndex = 2;
	public static final int kStallMetricIndex = 3;
	public static final int kErrorMetricIndex = 4;
	
	
	public AsyncFrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
	    super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public AsyncMetricHolder[] constructAsyncComponentMetrics(String name) 
    {
    	IRepository concurrentSds = null;
    	IRepository timerSds = null;
    	IRepository stallSds = null;
    	IRepository errorsSds = null;
    	IRepository perIntervalSds = null;
    	AsyncMetricHolder[] mh = new AsyncMetricHolder[5];
    	
    	// Concurrent Invocations
    	final AgentMetric[] concurrentMetric = createFrontendConcurrentInvocationMetric(getConcurrentInvocationMetricName(name));
		// The concurrent, stall and error slots use repositories without shared structure; the
		// timer and per-interval slots use shared repositories striped by fNumberOfStripes.
		concurrentSds = getSharedRepositoryNoSharedStructure(false);
		mh[kConcurrentMetricIndex] = new AsyncMetricHolder(concurrentSds, concurrentMetric);

		// Timer
		final AgentMetric[] timerMetric = createFrontendTimerMetric(getTimerMetricName(name));
		// The timer repository comes from an averaging gatherer factory, so the elapsed values
		// passed in updateAsyncComponentMetricsAtEnd feed an average.
		timerSds = getSharedRepository(AverageMetricGathererWrapper.getFactory(true), fNumberOfStripes);
		mh[kTimerMetricIndex] = new AsyncMetricHolder(timerSds, timerMetric);

		// Per Interval
		final AgentMetric[] perIntervalMetric = createFrontendPerIntervalMetric(getPerIntervalMetricName(name));
		perIntervalSds = getSharedRepository(true, fNumberOfStripes);
		mh[kPerIntervalMetricIndex] = new AsyncMetricHolder(perIntervalSds, perIntervalMetric);

		// Stalls
		final AgentMetric[] stallMetric = createFrontendStallsMetric(getStallsMetricName(name));
		stallSds = getSharedRepositoryNoSharedStructure(false);
		mh[kStallMetricIndex] = new AsyncMetricHolder(stallSds, stallMetric);
		
		// Errors
		final AgentMetric[] errorMetric = createFrontendErrorsMetric(getErrorsMetricName(name));
		errorsSds = getSharedRepositoryNoSharedStructure(false);
		mh[kErrorMetricIndex] = new AsyncMetricHolder(errorsSds, errorMetric);

		return mh;
	}

	@Override
	public void updateAsyncComponentMetricsAtStart(AsyncMetricHolder[] mh, long startTime)
	{
		// The cast requires the concurrent slot's repository to be an ICounterRepository; a null
		// repository is skipped.
		final ICounterRepository cin = (ICounterRepository)mh[kConcurrentMetricIndex].sds;
		if (null != cin)
		{
			cin.increase(startTime);
		}
	}

	@Override
	public void updateAsyncComponentMetricsAtStall(AsyncMetricHolder mh[], long time)
	{
		final AsyncMetricHolder holder = mh[kStallMetricIndex];
		if (null != holder)
		{
			final IRepository sds = holder.sds;
			// Unlike the concurrent slot, the stall slot checks both the holder and the repository
			// type, so a non-counter repository is skipped rather than cast.
			if (sds instanceof ICounterRepository)
			{
				final ICounterRepository cr = (ICounterRepository)sds;
				cr.increase(time);
			}
		}
	}

	@Override
	public void updateAsyncComponentMetricsAtError(AsyncMetricHolder mh[], long time)
	{
		final AsyncMetricHolder holder = mh[kErrorMetricIndex];
		if (null != holder)
		{
			final IRepository sds = holder.sds;
			if (sds instanceof ICounterRepository)
			{
				final ICounterRepository cr = (ICounterRepository)sds;
				cr.increase(time);
			}
		}
	}

	@Override
	public void updateAsyncComponentMetricsAtAbort(AsyncMetricHolder mh[], long time, boolean didStall)
	{
		// Abort makes the same decrements as end but records no timer or per-interval value, so an
		// aborted invocation contributes no response time.
		ICounterRepository cin = (ICounterRepository)mh[kConcurrentMetricIndex].sds;
		if (null != cin)
		{
			cin.decrease(time);
		}

		// The stall counter is lowered only when didStall is set, so each raise from
		// updateAsyncComponentMetricsAtStall is matched by one lower provided the caller passes
		// true exactly when that method ran.
		if (didStall)
		{
			cin = (ICounterRepository)mh[kStallMetricIndex].sds;
			if (null != cin)
			{
				cin.decrease(time);
			}
		}

	}

	@Override
	public void updateAsyncComponentMetricsAtEnd(AsyncMetricHolder mh[], long startTime, long endTime, boolean didStall)
	{
		ICounterRepository cin = (ICounterRepository)mh[kConcurrentMetricIndex].sds;
		// For example, a start of 1000 and an end of 1250 give 250, which goes to the timer
		// repository.
		final long elapsed = endTime - startTime;
		if (null != cin)
		{
			cin.decrease(endTime);
		}

		IRepository rep = mh[kTimerMetricIndex].sds;
		if (null != rep)
		{
			rep.update(updater, elapsed, endTime, 0);
		}

		rep = mh[kPerIntervalMetricIndex].sds;
		if (null != rep)
		{
			// The per-interval repository is given the inherited increaser with 0L as the value,
			// so what it records depends on increaser, not on elapsed.
			rep.update(increaser, 0L, endTime, 0);
		}

		if (didStall)
		{
			cin = (ICounterRepository)mh[kStallMetricIndex].sds;
			if (null != cin)
			{
				cin.decrease(endTime);
			}
		}
	}

}
