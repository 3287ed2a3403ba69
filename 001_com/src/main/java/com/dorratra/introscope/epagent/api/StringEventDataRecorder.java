package com.dorratra.introscope.epagent.api;

/**
 * Records text values.
 */
public interface StringEventDataRecorder extends DataRecorder, com.dorratra.introscope.agent.api.StringEventDataRecorder
{
}
