package com.dorratra.introscope.epagent.api;

/**
 * Counts incidents per interval.
 */
public interface PerIntervalCounterDataRecorder extends DataRecorder, com.dorratra.introscope.agent.api.PerIntervalCounterDataRecorder
{
}
