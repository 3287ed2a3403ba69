package com.dorratra.introscope.agent.api;

/**
 * Records an int metric that reports the average of its data points per interval.
 */
public interface IntAverageDataRecorder extends DataRecorder
{
    void recordDataPoint(int value);
}
