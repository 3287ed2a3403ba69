/*
 * Records each Boolean value as text on an every-event string accumulator, which the factory looks
 * up by metric name. validate returns true only for Boolean instances.
 */
package com.ca.apm.agent.jmxclient.metrics;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;

/**
 * 'Boolean' type metric: each polled value as the text true or false.
 */
public class BooleanMetric extends ClampedMetric<Boolean, IStringEveryEventDataAccumulator> {

    public BooleanMetric(String metricName) {
        super(metricName);
    }

    @Override
    IStringEveryEventDataAccumulator createAccumulator(DataAccumulatorFactory factory, String metricName) {
        return factory.safeGetStringEveryEventDataAccumulator(metricName);
    }

    @Override
    void record(IStringEveryEventDataAccumulator accumulator, Boolean value) {
        // String.valueOf yields "true" or "false"; null would give "null", but validate returns
        // false for null because instanceof fails on it.
        accumulator.IStringEveryEventDataAccumulator_addString(String.valueOf(value));
    }

    @Override
    public boolean validate(Object value) {
        return value instanceof Boolean;
    }
}
