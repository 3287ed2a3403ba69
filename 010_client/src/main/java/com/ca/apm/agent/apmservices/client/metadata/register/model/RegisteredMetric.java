package com.ca.apm.agent.apmservices.client.metadata.register.model;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.NASSMetric;

/**
 * One entry of the metadata service's registration answer: the metric as sent and the id the
 * service gave it. Filled by Gson.
 */
public class RegisteredMetric {

    private NASSMetric metric;
    private String id;

    public NASSMetric getMetric() {
        return metric;
    }

    public String getId() {
        return id;
    }
}
