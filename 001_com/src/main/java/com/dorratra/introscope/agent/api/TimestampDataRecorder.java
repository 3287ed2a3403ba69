package com.dorratra.introscope.agent.api;

/**
 * Records a metric whose value is a time that only moves forward.
 */
public interface TimestampDataRecorder extends DataRecorder
{
    /**
     * @param timestamp the time, in milliseconds, not before the last one recorded
     * @throws IllegalValueException if the time is negative or before the last one recorded
     */
    void recordTimestamp(long timestamp) throws IllegalValueException;
}
