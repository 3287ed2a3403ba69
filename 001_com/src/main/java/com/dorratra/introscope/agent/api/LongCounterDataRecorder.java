package com.dorratra.introscope.agent.api;

/**
 * Records a long counter that keeps its value from interval to interval.
 */
public interface LongCounterDataRecorder extends DataRecorder
{
    /**
     * @param value the new value of the counter
     */
    void recordCurrentValue(long value);

    void add(long delta);

    void subtract(long delta);
}
