/*
 * Contract for sending one MetricRequest or a list of them, either synchronously with an Integer
 * result or asynchronously with no result.
 */
package com.ca.apm.agent.apmservices.client.api;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricRequest;

import java.util.List;

public interface NASSServiceAPI {

    Integer sendMetric(MetricRequest metric);
    void sendMetricAsync(MetricRequest metric);
    Integer sendBatchMetric(List<MetricRequest> metricRequests);
    void sendBatchMetricAsync(List<MetricRequest> metricRequests);
}
