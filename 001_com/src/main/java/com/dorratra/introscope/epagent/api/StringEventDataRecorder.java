package com.dorratra.introscope.epagent.api;

/**
 * Records text values.
 */
public interface StringEventDataRecorder extends DataRecorder
{
    void recordDataPoint(String dataPoint);
}
