/*
 * Sends the text of each polled String to an every-event accumulator, so each update is reported
 * as its own event rather than being merged with others.
 */
package com.ca.apm.agent.jmxclient.metrics;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;

/**
 * 'String' type metric: the text of each polled value.
 */
public class StringMetric extends ClampedMetric<String, IStringEveryEventDataAccumulator> {

    public StringMetric(String metricName) {
        super(metricName);
    }

    @Override
    IStringEveryEventDataAccumulator createAccumulator(DataAccumulatorFactory factory, String metricName) {
        return factory.safeGetStringEveryEventDataAccumulator(metricName);
    }

    @Override
    void record(IStringEveryEventDataAccumulator accumulator, String value) {
        accumulator.IStringEveryEventDataAccumulator_addString(value);
    }

    @Override
    public boolean validate(Object value) {
        // Only an actual String passes, so an Integer 5 is rejected rather than turned into "5",
        // and null also fails.
        return value instanceof String;
    }
}
