package com.dorratra.introscope.epagent.api;

/**
 * Counts incidents per interval.
 */
public interface PerIntervalCounterDataRecorder extends DataRecorder
{
    void recordIncident();

    /**
     * @throws IllegalValueException if the count is negative
     */
    void recordMultipleIncidents(int incidentCount) throws IllegalValueException;
}
