/*
 * Groups the three parts that describe one agent metric for a metric batch: its registered
 * identity, its value record for one interval, and its metadata, all final and set only by the
 * constructor.
 */
package com.dorratra.introscope.agent.apmservices.client.nass.metricbatch.model;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.NASSMetric;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.NASSMetricMetadata;

/**
 * An agent metric as registered (metric and metadata) together with its value record.
 */
public class MetricData {

    private final NASSMetric metric;
    private final NASSMetricRecord metricRecord;
    private final NASSMetricMetadata metricMetadata;

    public MetricData(NASSMetric metric, NASSMetricRecord metricRecord, NASSMetricMetadata metricMetadata) {
        this.metric = metric;
        this.metricRecord = metricRecord;
        this.metricMetadata = metricMetadata;
    }
}
