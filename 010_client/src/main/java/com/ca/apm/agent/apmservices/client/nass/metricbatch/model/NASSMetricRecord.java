package com.ca.apm.agent.apmservices.client.nass.metricbatch.model;

/**
 * One value of a metric for one interval: interval length in seconds, end time in seconds since the
 * epoch, minimum, maximum and value (Numbers, or the text of a string metric) and the number of
 * data points.
 */
public class NASSMetricRecord {

    protected int interval;
    protected int endTime;
    protected Object minValue;
    protected Object maxValue;
    protected Object value;
    protected long count;

    public NASSMetricRecord(int interval, int endTime, Object minValue, Object maxValue, Object value, long count) {
        this.interval = interval;
        this.endTime = endTime;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.value = value;
        this.count = count;
    }

    public int getInterval() {
        return interval;
    }

    public int getEndTime() {
        return endTime;
    }

    public Object getMinValue() {
        return minValue;
    }

    public Object getMaxValue() {
        return maxValue;
    }

    public Object getValue() {
        return value;
    }

    public long getCount() {
        return count;
    }
}
