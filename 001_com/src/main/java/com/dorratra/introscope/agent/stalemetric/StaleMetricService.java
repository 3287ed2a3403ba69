/*
 * Contract for registering stale metrics and removing them for given metric data.
 */
package com.dorratra.introscope.agent.stalemetric;

import com.dorratra.introscope.spec.metric.AgentMetricData;

public interface StaleMetricService {
	public void registerStaleMetrics();
	public void removeStaleMetrics(AgentMetricData[] metricData) ;

}
