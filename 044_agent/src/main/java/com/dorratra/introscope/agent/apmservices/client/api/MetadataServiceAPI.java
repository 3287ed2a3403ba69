package com.dorratra.introscope.agent.apmservices.client.api;

import com.dorratra.introscope.spec.metric.AgentMetricData;

import java.util.Collection;

/**
 * Registers the agent's metrics with the metadata service; each metric that gets an id keeps it on
 * its AgentMetric.
 */
public interface MetadataServiceAPI {

    void registerAgentMetric(String hostAgentProcessName, Collection<AgentMetricData> metricToRegister,
            boolean firstTimeSlice, String bridgeAppName);
}
