package com.dorratra.introscope.agent.api;

/**
 * Records a metric whose value is a string.
 */
public interface StringEventDataRecorder extends DataRecorder
{
    void recordDataPoint(String value);
}
