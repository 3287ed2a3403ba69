package com.dorratra.introscope.agent.apmservices.client.nass.metricbatch.model;

/**
 * One value of an agent metric for one interval: interval in seconds, end time, minimum, maximum,
 * value and number of data points.
 */
public class NASSMetricRecord {

    protected int interval;
    protected long endTime;
    protected Object minValue;
    protected Object maxValue;
    protected Object value;
    protected long count;

    public NASSMetricRecord(int interval, long endTime, Object minValue, Object maxValue, Object value, long count) {
        this.interval = interval;
        this.endTime = endTime;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.value = value;
        this.count = count;
    }
}
