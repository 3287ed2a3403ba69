package com.dorratra.introscope.agent.apmservices.client.api;

import com.dorratra.introscope.spec.metric.AgentMetricData;

import java.util.List;

/**
 * Registers and stores one timeslice of agent metrics; returns the number of records the store
 * accepted.
 */
public interface NASSServiceAPI {

    Integer sendBatchMetric(String agentSource, List<AgentMetricData> agentMetricDataList, boolean firstTimeSlice,
            String bridgeAppName);
}
