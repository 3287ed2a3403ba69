package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.task.IExecutableItem;
import com.dorratra.util.task.IExecutionQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the metrics the agent records and their shut-off state, and builds what each timeslice
 * reports: the new metrics, the accumulators to harvest and the metrics that went away.
 * <p>
 * Metrics come from three sources: accumulators that the agent harvests (trackMetric),
 * accumulators whose data reaches the server through another harvester (trackMetricOnSharedElement)
 * and the metrics of the transaction structure, registered in groups by component
 * (addMetricGroup). Metric aging, driven by a RemoveMetricDataWatcher, removes harvested
 * accumulators that had no new data for a number of timeslices.
 */
public class MetricRecordingAdministrator implements IRemoveMetricDataListener
{
	private final ACommonAgent fAgent;

	private final IExecutionQueue fQueue;

	/**
	 * Accumulators harvested by the agent, by metric.
	 */
	private final Map<AgentMetric, IDataAccumulator> fTrackedAccumulators = new ConcurrentHashMap<AgentMetric, IDataAccumulator>();

	/**
	 * Accumulators whose data is harvested elsewhere, by metric.
	 */
	private final Map<AgentMetric, IDataAccumulator> fSharedElementAccumulators = new ConcurrentHashMap<AgentMetric, IDataAccumulator>();

	/**
	 * Metrics of the transaction structure, by the component they belong to.
	 */
	private final Map<String, List<AgentMetric>> fMetricGroups = new ConcurrentHashMap<String, List<AgentMetric>>();

	private final Set<AgentMetric> fShutOffMetrics = new CopyOnWriteArraySet<AgentMetric>();

	/**
	 * Guards the new and dead metric sets, which change together.
	 */
	private final Object fReportLock = new Object();

	private Set<AgentMetric> fNewMetrics = new LinkedHashSet<AgentMetric>();

	private Set<AgentMetric> fDeadMetrics = new LinkedHashSet<AgentMetric>();

	private volatile boolean fGlobalShutOff = false;

	private volatile long fUpdateTimestamp;

	/**
	 * @param agent
	 *            told (through the queue) about shut-off changes made in the agent
	 * @param queue
	 *            runs the notifications of the server
	 */
	public MetricRecordingAdministrator(ACommonAgent agent, IExecutionQueue queue)
	{
		fAgent = agent;
		fQueue = queue;
	}

	public void trackMetric(AgentMetric metric, IDataAccumulator accumulator)
	{
		if (fTrackedAccumulators.put(metric, accumulator) == null)
		{
			metricAdded(metric);
		}
		accumulator.IDataAccumulator_setShutOff(fShutOffMetrics.contains(metric));
	}

	public void trackMetricOnSharedElement(AgentMetric metric, IDataAccumulator accumulator)
	{
		if (fSharedElementAccumulators.put(metric, accumulator) == null)
		{
			metricAdded(metric);
		}
		accumulator.IDataAccumulator_setShutOff(fShutOffMetrics.contains(metric));
	}

	public void untrackMetric(AgentMetric metric)
	{
		boolean removed = fTrackedAccumulators.remove(metric) != null;
		removed |= fSharedElementAccumulators.remove(metric) != null;
		if (removed)
		{
			synchronized (fReportLock)
			{
				// A metric added and removed within one timeslice is never reported.
				if (!fNewMetrics.remove(metric))
				{
					fDeadMetrics.add(metric);
				}
			}
		}
	}

	/**
	 * Registers the metrics of one component; an earlier group of the same name is replaced.
	 */
	public void addMetricGroup(String groupName, List<AgentMetric> metrics)
	{
		if (groupName == null || metrics == null)
		{
			return;
		}
		List<AgentMetric> group = new ArrayList<AgentMetric>(metrics);
		List<AgentMetric> previous = fMetricGroups.put(groupName, group);
		for (AgentMetric metric : group)
		{
			if (metric != null && (previous == null || !previous.contains(metric)))
			{
				metricAdded(metric);
			}
		}
	}

	private void metricAdded(AgentMetric metric)
	{
		synchronized (fReportLock)
		{
			fDeadMetrics.remove(metric);
			fNewMetrics.add(metric);
		}
	}

	public IDataAccumulator getDataAccumulator(AgentMetric metric)
	{
		IDataAccumulator result = fTrackedAccumulators.get(metric);
		return result != null ? result : fSharedElementAccumulators.get(metric);
	}

	/**
	 * The number of distinct metrics the agent records.
	 */
	public int getMetricCount()
	{
		Set<AgentMetric> all = new java.util.HashSet<AgentMetric>(fTrackedAccumulators.keySet());
		all.addAll(fSharedElementAccumulators.keySet());
		for (List<AgentMetric> group : fMetricGroups.values())
		{
			all.addAll(group);
		}
		all.remove(null);
		return all.size();
	}

	/**
	 * The data of the timeslice that ends now. The new and dead metrics are those since the last
	 * snapshot, or with allMetricsAreNew every metric the agent records (as after a reconnect or a
	 * rename). Nothing is harvested while recording is globally shut off, nor from shut-off
	 * metrics.
	 */
	public TimesliceMetricSnapshot getTimesliceMetricSnapshot(boolean allMetricsAreNew)
	{
		Set<AgentMetric> newMetrics;
		Set<AgentMetric> deadMetrics;
		synchronized (fReportLock)
		{
			newMetrics = fNewMetrics;
			deadMetrics = fDeadMetrics;
			fNewMetrics = new LinkedHashSet<AgentMetric>();
			fDeadMetrics = new LinkedHashSet<AgentMetric>();
		}
		if (allMetricsAreNew)
		{
			newMetrics.addAll(fTrackedAccumulators.keySet());
			newMetrics.addAll(fSharedElementAccumulators.keySet());
			for (List<AgentMetric> group : fMetricGroups.values())
			{
				newMetrics.addAll(group);
			}
			newMetrics.remove(null);
		}
		List<IDataAccumulator> accumulators = new ArrayList<IDataAccumulator>();
		if (!fGlobalShutOff)
		{
			for (IDataAccumulator accumulator : fTrackedAccumulators.values())
			{
				if (!accumulator.IDataAccumulator_isShutOff())
				{
					accumulators.add(accumulator);
				}
			}
		}
		return new TimesliceMetricSnapshot(newMetrics.toArray(new AgentMetric[newMetrics.size()]), accumulators,
				deadMetrics.toArray(new AgentMetric[deadMetrics.size()]));
	}

	public boolean getGlobalShutOff()
	{
		return fGlobalShutOff;
	}

	public void setGlobalShutOff(boolean shutOff)
	{
		fGlobalShutOff = shutOff;
	}

	public boolean isMetricShutOff(AgentMetric metric)
	{
		return fGlobalShutOff || fShutOffMetrics.contains(metric);
	}

	/**
	 * Shut-off from within the agent (such as a data recorder): the server is told.
	 */
	public void setShutOffState(final AgentMetric metric, final boolean isShutOff)
	{
		if (isShutOff)
		{
			shutMetricOff(metric);
		}
		else
		{
			turnMetricOn(metric);
		}
		fQueue.IExecutionQueue_addExecutableItem(new IExecutableItem()
		{
			public boolean IExecutableItem_shouldStillExecute()
			{
				return true;
			}

			public void IExecutableItem_execute()
			{
				fAgent.setMetricShutoffState(metric, isShutOff);
			}

			public void IExecutableItem_executionAborted()
			{
			}
		});
	}

	/**
	 * Shut-off asked by the server. A metric of a component group shuts off its whole group.
	 */
	public void shutMetricOff(AgentMetric metric)
	{
		setLocalShutOff(metric, true);
	}

	public void turnMetricOn(AgentMetric metric)
	{
		setLocalShutOff(metric, false);
	}

	private void setLocalShutOff(AgentMetric metric, boolean isShutOff)
	{
		List<AgentMetric> affected = new ArrayList<AgentMetric>();
		affected.add(metric);
		for (List<AgentMetric> group : fMetricGroups.values())
		{
			if (group.contains(metric))
			{
				affected.addAll(group);
			}
		}
		for (AgentMetric each : affected)
		{
			if (isShutOff)
			{
				fShutOffMetrics.add(each);
			}
			else
			{
				fShutOffMetrics.remove(each);
			}
			IDataAccumulator accumulator = getDataAccumulator(each);
			if (accumulator != null)
			{
				accumulator.IDataAccumulator_setShutOff(isShutOff);
			}
		}
	}

	/**
	 * Turns every shut-off metric back on, as after a new connection to the server.
	 */
	public void turnOnAllToggles()
	{
		Iterator<AgentMetric> it = fShutOffMetrics.iterator();
		while (it.hasNext())
		{
			AgentMetric metric = it.next();
			IDataAccumulator accumulator = getDataAccumulator(metric);
			if (accumulator != null)
			{
				accumulator.IDataAccumulator_setShutOff(false);
			}
		}
		fShutOffMetrics.clear();
	}

	public void removeMetricData(int dataChunk, MetricExclusionFilter toBeRemoved, int matchSize)
	{
		removeMetricData(dataChunk, toBeRemoved, matchSize, false);
	}

	/**
	 * Metric aging: removes up to dataChunk harvested accumulators that had no new data in the
	 * last matchSize timeslices, except constants and the metrics the filter excludes. A removed
	 * accumulator is untracked (reported dead) and marked removed, so the accumulator factory
	 * makes a new one if the metric comes back.
	 * 
	 * @param resetCounters
	 *            true also resets the gatherer of each removed accumulator
	 */
	public void removeMetricData(int dataChunk, MetricExclusionFilter toBeRemoved, int matchSize,
			boolean resetCounters)
	{
		int removed = 0;
		Iterator<Map.Entry<AgentMetric, IDataAccumulator>> it = fTrackedAccumulators.entrySet().iterator();
		while (it.hasNext() && (dataChunk <= 0 || removed < dataChunk))
		{
			Map.Entry<AgentMetric, IDataAccumulator> entry = it.next();
			AgentMetric metric = entry.getKey();
			IDataAccumulator accumulator = entry.getValue();
			if (accumulator.IDataAccumulator_isConstant() || accumulator.IDataAccumulator_hasNewData(matchSize))
			{
				continue;
			}
			if (toBeRemoved != null && toBeRemoved.isExcluded(metric))
			{
				continue;
			}
			accumulator.setRemoval();
			if (resetCounters)
			{
				accumulator.IDataAccumulator_getGatherer().IGatherer_reinitialize();
			}
			untrackMetric(metric);
			removed++;
		}
	}

	public void setUpdateTimestamp(long timestamp)
	{
		fUpdateTimestamp = timestamp;
	}
}
