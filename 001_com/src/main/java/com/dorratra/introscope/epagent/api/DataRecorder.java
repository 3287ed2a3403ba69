package com.dorratra.introscope.epagent.api;

/**
 * Records the values of one metric of the agent.
 */
public interface DataRecorder
{
    String getMetricName();

    /**
     * Records a value given as text, parsed as the metric's type wants.
     * 
     * @throws IllegalValueException if the text is no value of the metric's type
     */
    void recordValue(String value) throws IllegalValueException;

    /**
     * Starts the metric's current interval over.
     */
    void reinitialize();

    /**
     * @return true if the agent removed the metric (a new recorder is needed to record it again)
     */
    boolean isRemoved();
}
