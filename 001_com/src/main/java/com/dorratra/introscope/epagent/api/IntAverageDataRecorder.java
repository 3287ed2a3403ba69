package com.dorratra.introscope.epagent.api;

/**
 * Records an average of int data points over each interval.
 */
public interface IntAverageDataRecorder extends DataRecorder, com.dorratra.introscope.agent.api.IntAverageDataRecorder
{
}
