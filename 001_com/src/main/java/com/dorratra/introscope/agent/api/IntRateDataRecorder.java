package com.dorratra.introscope.agent.api;

/**
 * Records a metric that reports how many incidents happened per second.
 */
public interface IntRateDataRecorder extends DataRecorder
{
    void recordIncident();

    /**
     * @param incidentCount the number of incidents, above zero
     * @throws IllegalValueException if the number is not above zero
     */
    void recordMultipleIncidents(int incidentCount) throws IllegalValueException;
}
