package com.ca.apm.agent.jmxclient.metrics;

import java.util.Map;

/**
 * Turns a polled value into the value a metric records (adds, multiplies, converts to text,
 * parses a JSON document ...).
 *
 * @param <T> the type of the polled value
 * @param <R> the type of the transformed value
 */
public interface MetricValueTransformer<T, R> {

    /**
     * @param value the polled value
     * @param info a map the transformer may read or fill with details of the value; may be null
     */
    R transform(T value, Map info);

    /**
     * Whether the transformer accepts the polled value.
     */
    boolean validate(Object value);
}
