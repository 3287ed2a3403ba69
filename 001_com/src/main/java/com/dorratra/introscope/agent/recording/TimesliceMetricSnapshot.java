package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Enumeration;
import java.util.List;

/**
 * What one timeslice reports: the metrics the server is to learn about, the accumulators to
 * harvest and the metrics that went away.
 */
public class TimesliceMetricSnapshot
{
	private final AgentMetric[] fNewMetrics;
	private final List fAccumulators;
	private final AgentMetric[] fDeadMetrics;

	TimesliceMetricSnapshot(AgentMetric[] newMetrics, List accumulators, AgentMetric[] deadMetrics)
	{
		fNewMetrics = newMetrics;
		fAccumulators = accumulators;
		fDeadMetrics = deadMetrics;
	}

	public AgentMetric[] getNewMetrics()
	{
		return fNewMetrics;
	}

	/**
	 * The IDataAccumulator objects to harvest.
	 */
	public Enumeration getAccumulators()
	{
		return java.util.Collections.enumeration(fAccumulators);
	}

	public AgentMetric[] getDeadMetrics()
	{
		return fDeadMetrics;
	}
}
