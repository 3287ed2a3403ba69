package com.dorratra.introscope.epagent.api;

/**
 * Records the values of one metric of the agent: an agent API recorder that also takes its values as the text that
 * the EPAgent's clients send.
 */
public interface DataRecorder extends com.dorratra.introscope.agent.api.DataRecorder
{
    /**
     * Records a value given as text, parsed as the metric's type wants.
     * 
     * @throws IllegalValueException if the text is no value of the metric's type
     */
    void recordValue(String value) throws IllegalValueException;
}
