/*
 * Declares the int rate accumulator's incident methods, in a plain form and a per-blame-snapshot
 * form.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Counts the incidents of an interval.
 */
public interface IIntegerRateDataAccumulator extends IIntegerAggregatingDataAccumulator
{
    void IIntegerRateDataAccumulator_addSingleIncident();

    void IIntegerRateDataAccumulator_addSingleIncident(BlameStackSnapshot blameStack);

    /**
     * Adds incidentCount incidents in one call.
     */
    void IIntegerRateDataAccumulator_addBatchIncidents(int incidentCount);

    void IIntegerRateDataAccumulator_addBatchIncidents(int incidentCount, BlameStackSnapshot blameStack);
}
