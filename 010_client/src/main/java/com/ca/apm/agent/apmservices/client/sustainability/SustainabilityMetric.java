package com.ca.apm.agent.apmservices.client.sustainability;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One accumulator of the client's own sustainability metrics: name (the path suffix), current value
 * (-1 while nothing was recorded in the interval), value type and unit, statistic ("SUM", "AVG" or
 * "COUNT") and the number of data points recorded in the interval.
 */
public class SustainabilityMetric {

    private final String name;
    private final AtomicLong value;
    private final String type;
    private final String unit;
    private final String statistic;
    private volatile int dataPointCount;

    public SustainabilityMetric(String name, long value, String type, String unit, String statistic, int dataPointCount) {
        this.name = name;
        this.value = new AtomicLong(value);
        this.type = type;
        this.unit = unit;
        this.statistic = statistic;
        this.dataPointCount = dataPointCount;
    }

    public String getName() {
        return name;
    }

    public AtomicLong getValue() {
        return value;
    }

    public void setValue(long newValue) {
        value.set(newValue);
    }

    public String getType() {
        return type;
    }

    public String getUnit() {
        return unit;
    }

    public String getStatistic() {
        return statistic;
    }

    public int getDataPointCount() {
        return dataPointCount;
    }

    public void setDataPointCount(int dataPointCount) {
        this.dataPointCount = dataPointCount;
    }
}
