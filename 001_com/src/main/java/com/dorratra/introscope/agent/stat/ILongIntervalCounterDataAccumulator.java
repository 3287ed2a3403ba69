package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Counts the incidents of an interval; the count starts again at zero each interval.
 */
public interface ILongIntervalCounterDataAccumulator extends ILongAggregatingDataAccumulator
{
    void ILongIntervalCounterDataAccumulator_addSingleIncident();

    void ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot blameStack);

    void ILongIntervalCounterDataAccumulator_addBatchIncidents(long incidentCount);

    void ILongIntervalCounterDataAccumulator_addBatchIncidents(long incidentCount, BlameStackSnapshot blameStack);
}
