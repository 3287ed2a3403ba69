package com.dorratra.introscope.epagent.api;

/**
 * Records an int counter: a value that is set, raised and lowered.
 */
public interface IntCounterDataRecorder extends DataRecorder, com.dorratra.introscope.agent.api.IntCounterDataRecorder
{
}
