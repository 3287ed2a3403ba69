package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.metric.AgentMetricData;

/**
 * A source of metric data that is plugged into the agent at runtime. The agent asks each harvester
 * for its data every timeslice and reports it along with its own.
 */
public interface IHarvester
{
	/**
	 * @return the metric data of this timeslice, never null
	 */
	public AgentMetricData[] harvest();
}
