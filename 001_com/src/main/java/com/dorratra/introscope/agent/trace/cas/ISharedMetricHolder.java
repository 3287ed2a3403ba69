package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * Takes the metrics that a repository gathers for.
 */
public interface ISharedMetricHolder {

	void addMetric(AgentMetric addedMetric, IRepository structure);

	void addMetric(AgentMetric[] addedMetric, IRepository structure);
}
