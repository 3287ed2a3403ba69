package com.dorratra.introscope.epagent.api;

/**
 * Records an average of long data points over each interval.
 */
public interface LongAverageDataRecorder extends DataRecorder, com.dorratra.introscope.agent.api.LongAverageDataRecorder
{
}
