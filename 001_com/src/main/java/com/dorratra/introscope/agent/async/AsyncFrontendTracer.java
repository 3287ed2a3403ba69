/*
 * Builds and updates the five async metrics kept for a frontend component and, when a business
 * transaction name is given, a second matching set for that BT. Each set is an array indexed by
 * the constants below, holding a repository and its agent metric per slot. The start, stall,
 * error, abort and end updaters each apply to the blame set and then to the BT set, skipping any
 * set that is null. If the metrics cannot be created because of a clamp, the metrics created so
 * far are removed and the set is null.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

public abstract class AsyncFrontendTracer extends AsyncThreadFragmentTracer implements IAsyncMetricProvider, IAsyncMetricUpdater
{
	/**
	 * Slot indices into each five-element metric holder array, shared by the builder and by every
	 * updater.
	 */
	public static final int kConcurrentMetricIndex = 0;
	public static final int kTimerMetricIndex = 1;
	public static final int kPerIntervalMetricIndex = 2;
	public static final int kStallMetricIndex = 3;
	public static final int kErrorMetricIndex = 4;
	
    public AsyncFrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject)
    {
	    super(agent, parameters, probe, sampleTracedObject);
    }

	/**
	 * Creates the component metrics for the provided component name and, if given, for the bt name.
	 * 
	 */
	@Override
    public AsyncVirtualStack.AsyncComponentMetrics constructAsyncComponentMetrics(String componentName, String bizTrxName)
	{
    	// The blame set is always attempted and the BT set only for a non-null name; either field
    	// can still end up null when the clamp stops creation.
    	AsyncVirtualStack.AsyncComponentMetrics metrics = new AsyncVirtualStack.AsyncComponentMetrics();
    	
    	metrics.blameMetrics = constructAsyncComponentMetrics(componentName);
    	
		if (bizTrxName != null)
		{
			metrics.btMetrics = constructAsyncComponentMetrics(bizTrxName);
		}
		
		return metrics;
	}
	
	/**
	 * Creates the concurrent, average, per interval, stall and error metrics for the provided name.
	 * 
	 * @param metricName The base metric name.
	 * @return null in case it fails to create the metric(s) due to clamp.
	 */
	private AsyncVirtualStack.AsyncMetricHolder[] constructAsyncComponentMetrics(String metricName)
    {
    	// The metrics are created in slot order, so when the clamp throws, the slots after the
    	// failing one are still null.
    	IRepository concurrentSds = null;
    	IRepository timerSds = null;
    	IRepository stallSds = null;
    	IRepository errorsSds = null;
    	IRepository perIntervalSds = null;
    	
    	AsyncVirtualStack.AsyncMetricHolder[] metrics = new AsyncVirtualStack.AsyncMetricHolder[5];
    	try
    	{
    		AgentMetric[] concurrentMetric = createFrontendConcurrentInvocationMetric(
    				getConcurrentInvocationMetricName(metricName));
    		// The concurrent, stall and error counters use repositories without a shared
    		// structure, while the timer and per-interval metrics use striped repositories, the
    		// timer one with an averaging gatherer.
    		concurrentSds = getSharedRepositoryNoSharedStructure(false);
    		metrics[kConcurrentMetricIndex] = new AsyncVirtualStack.AsyncMetricHolder(concurrentSds, concurrentMetric);
    		
    		// create the timer ('Average Response Time') metric
    		AgentMetric[] timerMetric = createFrontendTimerMetric(getTimerMetricName(metricName));
    		timerSds = getSharedRepository(AverageMetricGathererWrapper.getFactory(true),
    				fNumberOfStripes);
    		metrics[kTimerMetricIndex] = new AsyncVirtualStack.AsyncMetricHolder(timerSds, timerMetric);
    		
    		// create the 'per interval' metric
    		AgentMetric[] perIntervalMetric = createFrontendPerIntervalMetric(
    				getPerIntervalMetricName(metricName));
    		perIntervalSds = getSharedRepository(true, fNumberOfStripes);
    		metrics[kPerIntervalMetricIndex] = new AsyncVirtualStack.AsyncMetricHolder(perIntervalSds, perIntervalMetric);
    		
    		// create the 'Stalls' metric
    		AgentMetric[] stallMetric = createFrontendStallsMetric(getStallsMetricName(metricName));
    		stallSds = getSharedRepositoryNoSharedStructure(false);
    		metrics[kStallMetricIndex] = new AsyncVirtualStack.AsyncMetricHolder(stallSds, stallMetric);
    		
			// create the 'Errors' metric
    		AgentMetric[] errorMetric = createFrontendErrorsMetric(getErrorsMetricName(metricName));
			errorsSds = getSharedRepositoryNoSharedStructure(false);
			metrics[kErrorMetricIndex] = new AsyncVirtualStack.AsyncMetricHolder(errorsSds, errorMetric);
    	}
    	catch (TransactionTransitionException e)
    	{
    		// Remove those that were created
    		for (AsyncVirtualStack.AsyncMetricHolder h : metrics)
    		{
    			if (h != null && h.metric != null)
    			{
    				h.metric[0].remove();
    			}
    		}
    		
    		this.getModuleFeedback().warn(
    			kModule, "Failed to create metric due to clamp for " + metricName);
    		return null;
    	}
    	
    	return metrics;
    }

    /**
	 * Increments the concurrent metrics on start.
	 * 
	 * @param metrics
	 * @param startTime
	 */
	@Override
    public void updateAsyncComponentMetricsAtStart(AsyncVirtualStack.AsyncComponentMetrics metrics, long startTime)
	{
    	if (metrics.blameMetrics != null)
    	{
    		updateAsyncComponentMetricsAtStart(metrics.blameMetrics, startTime);
    	}
    	
    	if (metrics.btMetrics != null)
		{
			updateAsyncComponentMetricsAtStart(metrics.btMetrics, startTime);
		}
    }

	/**
	 * Increments the concurrent metric for a component or bt
	 * 
	 * @param metrics
	 * @param startTime
	 */
	private void updateAsyncComponentMetricsAtStart(AsyncVirtualStack.AsyncMetricHolder[] metrics, long startTime)
    {
    	// The concurrent slot is cast to a counter and increased at the start time; its holder is
    	// assumed to be present.
    	ICounterRepository cin = (ICounterRepository)metrics[kConcurrentMetricIndex].sds;
    	if (cin != null)
    	{
    		cin.increase(startTime);
    	}
    }
	
	/**
	 * Increments Stall metrics on stall for a blame or bt component
	 * @param metrics
	 * @param time
	 */
	@Override
	public void updateAsyncComponentMetricsAtStall(AsyncVirtualStack.AsyncComponentMetrics metrics, long time)
	{
		if (metrics.blameMetrics != null)
		{
			updateAsyncComponentMetricsAtStall(metrics.blameMetrics, time);
		}
		
		if (metrics.btMetrics != null)
		{
			updateAsyncComponentMetricsAtStall(metrics.btMetrics, time);
		}
	}
	
	private void updateAsyncComponentMetricsAtStall(AsyncVirtualStack.AsyncMetricHolder[] metrics, long time)
    {
		AsyncVirtualStack.AsyncMetricHolder holder = metrics[kStallMetricIndex];
		if(holder != null)
		{
			IRepository sds = holder.sds;
			// Unlike the concurrent slot, the stall and error slots are checked for a holder and a
			// counter type before they are increased.
			if(sds instanceof ICounterRepository)
			{
				ICounterRepository cr = (ICounterRepository)sds;
				cr.increase(time);
			}
		}
    }
	
	@Override
	public void updateAsyncComponentMetricsAtError(AsyncVirtualStack.AsyncComponentMetrics metrics, long time)
	{
		if (metrics.blameMetrics != null)
		{
			updateAsyncComponentMetricsAtError(metrics.blameMetrics, time);
		}
		
		if (metrics.btMetrics != null)
		{
			updateAsyncComponentMetricsAtError(metrics.btMetrics, time);
		}
	}
	
	private void updateAsyncComponentMetricsAtError(AsyncVirtualStack.AsyncMetricHolder[] metrics, long time)
    {
		AsyncVirtualStack.AsyncMetricHolder holder = metrics[kErrorMetricIndex];
		if(holder != null)
		{
			IRepository sds = holder.sds;
			if (sds instanceof ICounterRepository)
			{
				ICounterRepository cr = (ICounterRepository)sds;
				cr.increase(time);
			}
		}
    }

	@Override
	public void updateAsyncComponentMetricsAtAbort(AsyncVirtualStack.AsyncComponentMetrics metrics, long time, boolean didStall)
	{
		if (metrics.blameMetrics != null)
		{
			updateAsyncComponentMetricsAtAbort(metrics.blameMetrics, time, didStall);
		}
		
		if (metrics.btMetrics != null)
		{
			updateAsyncComponentMetricsAtAbort(metrics.btMetrics, time, didStall);
		}
	}
	
	/**
	 * An abort lowers the concurrent count and, if the invocation had stalled, the stall count,
	 * but records no response time or per-interval count.
	 */
	private void updateAsyncComponentMetricsAtAbort(AsyncVirtualStack.AsyncMetricHolder[] metrics, long time, boolean didStall)
	{
    	ICounterRepository cin = (ICounterRepository)metrics[kConcurrentMetricIndex].sds;
    	if (cin != null)
    	{
    		cin.decrease(time);
    	}
    	// undo the stall count if necessary
    	if(didStall)
    	{
    		cin = (ICounterRepository)metrics[kStallMetricIndex].sds;
    		if(cin != null)
    			cin.decrease(time);
    	}
	}
		
	/**
	 * Updates the concurrent, average and per interval metrics at the end
	 * 
	 * @param metrics For Blame and BT components
	 * @param startTime
	 */
	@Override
    public void updateAsyncComponentMetricsAtEnd(AsyncVirtualStack.AsyncComponentMetrics metrics, long startTime, long endTime,
			boolean didStall)
	{
    	if (metrics.blameMetrics != null)
    	{
    		updateAsyncComponentMetricsAtEnd(metrics.blameMetrics, startTime, endTime, didStall);
    	}
    	
    	if (metrics.btMetrics != null)
		{
			updateAsyncComponentMetricsAtEnd(metrics.btMetrics, startTime, endTime, didStall);
		}
    }

	/**
	 * Decrements the concurrent metric for a component and updates the timer and
	 * per interval metrics.
	 * 
	 * @param metrics For Blame and BT components
	 * @param startTime
	 */
	private void updateAsyncComponentMetricsAtEnd(AsyncVirtualStack.AsyncMetricHolder[] metrics, long startTime, long endTime,
			boolean didStall)
    {
		// Elapsed time is end minus start, for example start 1000 and end 1250 give 250, which is
		// fed to the timer metric as the sample.
		ICounterRepository cin = (ICounterRepository)metrics[kConcurrentMetricIndex].sds;
		long elapsed = endTime - startTime;
		if (cin != null)
		{
			cin.decrease(endTime);
		}
		
		IRepository rep = metrics[kTimerMetricIndex].sds;
    	if (rep != null)
    	{
			rep.update(updater, elapsed, endTime, 0);
        }
    	
    	rep = metrics[kPerIntervalMetricIndex].sds;
    	if (rep != null)
    	{
    		// The per-interval metric is updated through the increaser with a value of 0,
    		// time-stamped at the end time.
    		rep.update(increaser, 0L, endTime, 0);
    	}
    	// A stalled invocation that ends is no longer stalled, so its stall count is lowered again
    	// at the end time.
    	if(didStall)
    	{
    		// decrement the metrics being stalled
    		cin = (ICounterRepository)metrics[kStallMetricIndex].sds;
    		if(cin != null)
    			cin.decrease(endTime);
    	}
    }
}
