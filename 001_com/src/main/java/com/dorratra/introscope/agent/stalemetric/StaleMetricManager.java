/*
 * Contract for registering definitions, evaluating reported metric data, removing a stale metric
 * with its related metrics, and the periodic cache cleanup.
 */
package com.dorratra.introscope.agent.stalemetric;

import com.dorratra.introscope.agent.stalemetric.model.StaleMetricDefinition;
import com.dorratra.introscope.spec.metric.AgentMetricData;

public interface StaleMetricManager {
    void registerStaleMetric(StaleMetricDefinition staleMetric);

    void removeStaleMetrics(AgentMetricData[] agentMetricsData);

    void removeStaleMetric(String metricPathToStale, StaleMetricDefinition staleMetric);

    void cleanStaleMetricMapOnEntryExpire();
}
