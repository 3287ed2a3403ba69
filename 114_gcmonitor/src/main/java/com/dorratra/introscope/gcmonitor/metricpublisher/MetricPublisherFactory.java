package com.dorratra.introscope.gcmonitor.metricpublisher;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.gcmonitor.metricpublisher.agent.AgentMetricPublisher;

/**
 * Holds the publisher the GC monitor reports through: the agent's (when it runs as an agent
 * service) or standard output (its main). Collectors take the publisher when they are created, so
 * the choice is made before them.
 */
public class MetricPublisherFactory {

	private static final MetricPublisherFactory INSTANCE = new MetricPublisherFactory();

	private volatile MetricPublisher fMetricPublisher = new SystemOutMetricPublisher();

	private MetricPublisherFactory() {
	}

	public static MetricPublisherFactory getInstance() {
		return INSTANCE;
	}

	public void useAgentMetricPublisher(IAgent agent) {
		fMetricPublisher = new AgentMetricPublisher(agent);
	}

	public void useSystemOutMetricPublisher() {
		fMetricPublisher = new SystemOutMetricPublisher();
	}

	public MetricPublisher getMetricPublisher() {
		return fMetricPublisher;
	}
}
