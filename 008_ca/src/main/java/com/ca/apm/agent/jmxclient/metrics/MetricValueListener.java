package com.ca.apm.agent.jmxclient.metrics;

/**
 * Receives the polled values of one metric (an MBean attribute or operation result, possibly
 * transformed) and records them in the agent's metric.
 *
 * @param <T> the type of value the metric takes
 */
public interface MetricValueListener<T> {

    /**
     * Records a polled value.
     */
    void update(T value);

    /**
     * Whether a polled value can be given to {@link #update(Object)}.
     */
    boolean validate(Object value);

    /**
     * Stops reporting the metric and releases its accumulator.
     */
    void close();
}
