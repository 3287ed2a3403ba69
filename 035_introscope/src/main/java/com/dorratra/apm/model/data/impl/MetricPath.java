/*
 * Wraps one metric path string as a model object; equality and hashing go by that string alone, so
 * a set of paths, such as a vertex's, holds each text once.
 */
package com.dorratra.apm.model.data.impl;

import com.dorratra.apm.model.data.IApmMetricPath;

import java.util.Objects;

/**
 * A metric path of the APM model; paths are equal when their text is.
 */
public class MetricPath extends ABaseApmObject implements IApmMetricPath {

    private static final long serialVersionUID = 1L;

    private final String fMetricPath;

    public MetricPath(String metricPath) {
        fMetricPath = metricPath;
    }

    public String getMetricPath() {
        return fMetricPath;
    }

    @Override
    public boolean equals(Object other) {
        // A null path equals only another null path, and hashes to 0.
        return other instanceof MetricPath && Objects.equals(fMetricPath, ((MetricPath) other).fMetricPath);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fMetricPath);
    }

    @Override
    public String toString() {
        return fMetricPath;
    }
}
