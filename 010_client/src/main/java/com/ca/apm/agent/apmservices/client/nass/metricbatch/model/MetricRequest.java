package com.ca.apm.agent.apmservices.client.nass.metricbatch.model;

/**
 * A metric value that an extension hands to the client: attribute path, metric type name (e.g.
 * "LongCounter", "PerIntervalCounter", "StringEvent") and value as text. The end time is 0, which
 * MetricDataService replaces by the time of sending, and the interval is the agent's default
 * timeslice of 15 seconds.
 */
public class MetricRequest {

    public static final int DEFAULT_INTERVAL_SECONDS = 15;

    private final String attributeName;
    private final String type;
    private final String value;
    private final int endTime;
    private final int interval;

    public MetricRequest(String attributeName, String type, String value) {
        this.attributeName = attributeName;
        this.type = type;
        this.value = value;
        this.endTime = 0;
        this.interval = DEFAULT_INTERVAL_SECONDS;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public int getEndTime() {
        return endTime;
    }

    public int getInterval() {
        return interval;
    }
}
