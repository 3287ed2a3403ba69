package com.dorratra.introscope.agent.api;

/**
 * Records a long metric that reports the average of its data points per interval.
 */
public interface LongAverageDataRecorder extends DataRecorder
{
    void recordDataPoint(long value);
}
