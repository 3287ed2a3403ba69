/*
 * Turns each polled number into a long and makes it the metric's current value, so only the last
 * value polled in an interval is reported.
 */
package com.ca.apm.agent.jmxclient.metrics;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;

/**
 * 'Counter' type metric: the last value polled.
 */
public class FluctuatingCounterMetric<T extends Number> extends ClampedMetric<T, ILongFluctuatingCounterDataAccumulator> {

    public FluctuatingCounterMetric(String metricName) {
        super(metricName);
    }

    @Override
    ILongFluctuatingCounterDataAccumulator createAccumulator(DataAccumulatorFactory factory, String metricName) {
        return factory.safeGetLongFluctuatingCounterDataAccumulator(metricName);
    }

    @Override
    void record(ILongFluctuatingCounterDataAccumulator accumulator, T value) {
        // longValue() truncates toward zero, so a polled Double of 3.9 sets the counter to 3 and
        // -3.9 sets it to -3.
        accumulator.ILongCounterDataAccumulator_setValue(value.longValue());
    }

    @Override
    public boolean validate(Object value) {
        // A null value fails instanceof, so it is rejected here.
        return value instanceof Number;
    }
}
