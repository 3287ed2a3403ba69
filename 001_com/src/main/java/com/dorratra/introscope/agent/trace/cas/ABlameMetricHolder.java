package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Metric holder of a blame element: a map from each repository to the metrics it gathers for.
 * Without a map (none given and no metric added yet) getMetrics returns null.
 */
public class ABlameMetricHolder implements IMetricHolder {

	private volatile Map fMetrics;

	public ABlameMetricHolder() {
		this(null);
	}

	/**
	 * @param agentMetrics
	 *            map from IRepository to AgentMetric[]; used as it is, not copied
	 */
	public ABlameMetricHolder(Map agentMetrics) {
		fMetrics = agentMetrics;
	}

	public void addMetric(AgentMetric addedMetric, IRepository structure) {
		addMetric(new AgentMetric[] { addedMetric }, structure);
	}

	@SuppressWarnings("unchecked")
	public synchronized void addMetric(AgentMetric[] addedMetric, IRepository structure) {
		if (fMetrics == null) {
			fMetrics = new ConcurrentHashMap();
		}
		// a repository the element already reports (its own metric) also gathers for the added ones (business
		// transaction, called backend and additional metrics share the element's repositories)
		AgentMetric[] held = (AgentMetric[]) fMetrics.get(structure);
		if (held != null) {
			AgentMetric[] all = Arrays.copyOf(held, held.length + addedMetric.length);
			System.arraycopy(addedMetric, 0, all, held.length, addedMetric.length);
			addedMetric = all;
		}
		fMetrics.put(structure, addedMetric);
	}

	public Iterator getMetrics() {
		Map metrics = fMetrics;
		return metrics == null ? null : metrics.entrySet().iterator();
	}
}
