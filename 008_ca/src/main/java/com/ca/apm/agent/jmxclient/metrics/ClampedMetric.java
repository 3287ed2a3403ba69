package com.ca.apm.agent.jmxclient.metrics;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxClamp;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;

/**
 * A metric whose values go to one agent accumulator, taken unless the JMX metric clamp is hit
 * (a clamped metric records nothing; closing it releases its place under the clamp).
 *
 * @param <T> the type of value the metric takes
 * @param <A> the type of its accumulator
 */
abstract class ClampedMetric<T, A extends IDataAccumulator> implements MetricValueListener<T> {

    final A acc;

    ClampedMetric(String metricName) {
        JmxClamp clamp = JmxClamp.getInstance(Configuration.getAgent());
        if (!clamp.isClampHit()) {
            clamp.incrementMetricCounter();
            acc = createAccumulator(Configuration.getAccumulatorFactory(), metricName);
        } else {
            clamp.printClampWarning();
            acc = null;
        }
    }

    /**
     * Called by the constructor: the metric's accumulator.
     */
    abstract A createAccumulator(DataAccumulatorFactory factory, String metricName);

    /**
     * Records a polled value in the accumulator.
     */
    abstract void record(A accumulator, T value);

    @Override
    public void update(T value) {
        if (acc != null) {
            record(acc, value);
        }
    }

    @Override
    public void close() {
        if (acc != null) {
            JmxClamp.getInstance(Configuration.getAgent()).decrementMetricCounter();
            Configuration.getAccumulatorFactory().removeDataAccumulator(acc);
        }
    }

    @Override
    public int hashCode() {
        return (acc == null) ? 0 : acc.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ClampedMetric<?, ?> other = (ClampedMetric<?, ?>) obj;
        return (acc == null) ? other.acc == null : acc.equals(other.acc);
    }
}
