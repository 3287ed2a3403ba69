package com.dorratra.introscope.epagent.api;

/**
 * Records a point in time (milliseconds since 1970) that only moves forward.
 */
public interface TimestampDataRecorder extends DataRecorder, com.dorratra.introscope.agent.api.TimestampDataRecorder
{
    /**
     * @throws IllegalValueException if the timestamp is negative or before the one recorded
     */
    void recordTimestamp(long timestamp) throws IllegalValueException;
}
