/*
 * The server's stand-in: the metric group manager of the server (not in this repo), which tells which metrics a
 * metric grouping or a metric specifier matches. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers the console's IMetricGroupManager.getMatches from the metrics the agents reported ({@link AgentDataStore})
 * and the metric groupings kept by the stand-in.
 */
final class MetricGroupManagerService {

	private final AgentDataStore fStore;
	private final ConstructStateService fGroupings;

	MetricGroupManagerService(AgentDataStore store, ConstructStateService groupings) {
		fStore = store;
		fGroupings = groupings;
	}

	/**
	 * @return the metrics that the grouping's metric specifier matches, at most limit of them; none for a grouping
	 *         the stand-in does not hold
	 */
	Metric[] getMatches(ESEMetricGroupingID metricGroupID, int limit) {
		for (IConstruct grouping : fGroupings.getConstructs()) {
			if (grouping.getConstructID().equals(metricGroupID)) {
				return getMatches(((ESEMetricGroupingDescriptor) grouping.getESEDescriptor()).getMetricSpecifier(), limit);
			}
		}
		return new Metric[0];
	}

	/**
	 * @return the metrics of the agents that the specifier matches, at most limit of them
	 */
	Metric[] getMatches(IMetricSpecifier metricSpecifier, int limit) {
		List<Metric> matches = new ArrayList<Metric>();
		for (String fullAgentName : fStore.getAgentNames()) {
			for (AgentMetric agentMetric : fStore.getAgentMetrics(fullAgentName)) {
				try {
					Metric metric = Metric.getMetric(AgentService.getAgentName(fullAgentName), agentMetric);
					if (matches.size() < limit && metricSpecifier.matchesMetric(metric)) {
						matches.add(metric);
					}
				} catch (BadlyFormedNameException e) {
					// no metric of the agent can match
				}
			}
		}
		return matches.toArray(new Metric[0]);
	}
}
