/*
 * Implements IMetricShutoffService as a no-op, so setting a metric's shutoff state through it
 * changes nothing.
 */
package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.spec.metric.AgentMetric;

public class DummyShutoffService implements IMetricShutoffService
{
	@Override
	public void setMetricShutoffState(AgentMetric metric, boolean isShutoff)
	{
		// do nothing
	}
}
