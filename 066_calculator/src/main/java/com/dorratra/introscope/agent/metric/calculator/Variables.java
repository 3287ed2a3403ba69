package com.dorratra.introscope.agent.metric.calculator;

import java.util.Arrays;

/**
 * The values a calculator's pattern captured from one metric name. Two are equal when they hold
 * the same values in the same order, so a calculator runs its operations once per distinct tuple.
 */
final class Variables {

    private final String[] values;

    Variables(String[] values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof Variables) && Arrays.equals(values, ((Variables) other).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
