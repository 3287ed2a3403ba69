package com.ca.apm.agent.jmxclient.metrics;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxClamp;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;

public class IntegerFluctuatingCounterMetric<T extends Number> implements MetricValueListener<T> {

    final IIntegerFluctuatingCounterDataAccumulator acc;

    public IntegerFluctuatingCounterMetric(String metricName) {
        // When the clamp is hit, acc stays null and the metric counter is not incremented. update
        // and close then do nothing, which keeps the counter balanced.
        JmxClamp clamp = JmxClamp.getInstance(Configuration.getAgent());
        //Check to see if we are not clamped
        if (!clamp.isClampHit()) {
            //We are registering a new metric so well first increment our running metric counter
            JmxClamp.getInstance(Configuration.getAgent()).incrementMetricCounter();
            //We are not clamped so let's secure the accumulator
            acc = Configuration.getAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);

        } else {
            //We are clamped so we print out a warning and set the accumulator to null
            clamp.printClampWarning();
            acc = null;
        }
    }

    @Override
    public void update(T value) {
        //If the accumulator is null don't set anything
        if (acc != null) {
            // intValue narrows the value: fractions are dropped, and values wider than int may not
            // keep their magnitude.
            acc.IIntegerCounterDataAccumulator_setValue(value.intValue());
        }
    }

    @Override
    public boolean validate(Object value) {
        return value instanceof Number;
    }

    @Override
    public void close() {
        //If the acc is not null we close
        if (acc != null) {
            JmxClamp.getInstance(Configuration.getAgent()).decrementMetricCounter();
            Configuration.getAccumulatorFactory().removeDataAccumulator(acc);
        }
    }

    @Override
    public int hashCode() {
        // Equality and hash depend only on the accumulator, so all clamped instances are equal to
        // each other.
        return (acc == null) ? 0 : acc.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IntegerFluctuatingCounterMetric<?> other = (IntegerFluctuatingCounterMetric<?>) obj;
        if (acc == null) {
            if (other.acc != null)
                return false;
        } else if (!acc.equals(other.acc))
            return false;
        return true;
    }
}
