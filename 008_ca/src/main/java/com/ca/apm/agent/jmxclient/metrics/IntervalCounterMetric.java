/*
 * Adds each polled number, as a long, as one data point of the metric, so the interval reports the
 * sum of all values recorded in it.
 */
package com.ca.apm.agent.jmxclient.metrics;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;

/**
 * 'Per interval counter' type metric: the sum of the values polled in an interval.
 */
public class IntervalCounterMetric<T extends Number> extends ClampedMetric<T, ILongIntervalCounterDataAccumulator> {

    public IntervalCounterMetric(String metricName) {
        super(metricName);
    }

    @Override
    ILongIntervalCounterDataAccumulator createAccumulator(DataAccumulatorFactory factory, String metricName) {
        return factory.safeGetLongIntervalCounterDataAccumulator(metricName);
    }

    @Override
    void record(ILongIntervalCounterDataAccumulator accumulator, T value) {
        // Each call adds to the running sum, and longValue() truncates first: polls of 2.5 and 1.5
        // in one interval record 2 + 1 = 3, not 4.
        accumulator.ILongAggregatingDataAccumulator_recordDataPoint(value.longValue());
    }

    @Override
    public boolean validate(Object value) {
        // Any Number subtype passes, and null fails instanceof.
        return value instanceof Number;
    }
}
