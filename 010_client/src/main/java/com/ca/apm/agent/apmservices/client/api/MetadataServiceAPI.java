/*
 * Contract for registering a collection of MetricData records with a metadata service.
 */
package com.ca.apm.agent.apmservices.client.api;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricData;

import java.util.Collection;

public interface MetadataServiceAPI {
    void registerMetric(Collection<MetricData> metricRequests);
}
