package com.dorratra.introscope.agent.api;

/**
 * Records an int counter that keeps its value from interval to interval.
 */
public interface IntCounterDataRecorder extends DataRecorder
{
    /**
     * @param value the new value of the counter
     */
    void recordCurrentValue(int value);

    void add(int delta);

    void subtract(int delta);
}
