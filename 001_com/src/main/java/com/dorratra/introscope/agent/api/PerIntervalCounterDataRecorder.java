package com.dorratra.introscope.agent.api;

/**
 * Records a metric that reports how many incidents happened per interval.
 */
public interface PerIntervalCounterDataRecorder extends DataRecorder
{
    void recordIncident();

    /**
     * @param incidentCount the number of incidents, not below zero
     * @throws IllegalValueException if the number is below zero
     */
    void recordMultipleIncidents(int incidentCount) throws IllegalValueException;
}
