/*
 * Holds one metric's name, type and value, fixed at construction, plus a last-accessed time that
 * is stamped with the current time on creation and changes only through updateLastAccessedTime.
 */
package com.ca.agent.extensions.dbmon;

/**
 * This class is a APM representation of the Metric
 * 
 */
public final class DBMonAPMMetric {

    private final String  metricName;

    private final String  metricType;

    private final Object  metricValue;

    private long          lastAccessedTime;

    public DBMonAPMMetric(String metricName, String metricType, Object metricValue) {
        this.metricName = metricName;
        this.metricType = metricType;
        this.metricValue = metricValue;
        this.lastAccessedTime = System.currentTimeMillis();
    }

    public String getMetricName() {
        return metricName;
    }

    public String getMetricType() {
        return metricType;
    }

    public Object getMetricValue() {
        return metricValue;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    /**
     * Takes the caller's timestamp rather than reading the clock, so the caller chooses the time
     * base.
     */
    public void updateLastAccessedTime(long lastAccessedTime) {
        this.lastAccessedTime = lastAccessedTime;
    }

}
