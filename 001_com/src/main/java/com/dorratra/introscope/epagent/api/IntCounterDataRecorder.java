package com.dorratra.introscope.epagent.api;

/**
 * Records an int counter: a value that is set, raised and lowered.
 */
public interface IntCounterDataRecorder extends DataRecorder
{
    void recordCurrentValue(int value);

    void add(int delta);

    void subtract(int delta);
}
