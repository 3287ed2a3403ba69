/*
 * Gson target for the registration response, holding the registered metrics with their ids. The
 * list starts empty, so an unfilled result can still be iterated safely.
 */
package com.dorratra.introscope.agent.apmservices.client.metadata.register.model;

import com.ca.apm.agent.apmservices.client.metadata.register.model.RegisteredMetric;

import java.util.ArrayList;
import java.util.List;

/**
 * registered metric list
 */
public class RegisteredMetrics {

    private List<RegisteredMetric> metrics = new ArrayList<>();

    public List<RegisteredMetric> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<RegisteredMetric> metrics) {
        this.metrics = metrics;
    }
}
