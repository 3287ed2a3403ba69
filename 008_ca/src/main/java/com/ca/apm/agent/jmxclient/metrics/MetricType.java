/*
 * Lists metric kinds, each able to tell whether a class is compatible with it.
 */
package com.ca.apm.agent.jmxclient.metrics;

import java.util.Set;

public enum MetricType {
    COUNTER, INTEGER_COUNTER, INTEGER_PERCENTAGE, INTERVAL_COUNTER, RATE, STRING, BOOLEAN, STRING_EVENT,;

    private Set<Class<?>> compatTypes;

    private MetricType() {
    }

    private MetricType(Set<Class<?>> compatTypes) {
        this.compatTypes = compatTypes;
    }

    public boolean isCompatible(Class<?> klass) {
        // Every constant uses the no-argument constructor, so compatTypes stays null and this
        // returns false for any class.
        return compatTypes != null && compatTypes.contains(klass);
    }
}
