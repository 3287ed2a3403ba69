package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * Tells the server that the agent shut a metric off or turned it back on.
 */
public interface IMetricShutoffService
{
	public void setMetricShutoffState(AgentMetric metric, boolean isShutoff);
}
