package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Combines the long data points of an interval into one value (such as their average or count).
 */
public interface ILongAggregatingDataAccumulator extends IDataAccumulator
{
    void ILongAggregatingDataAccumulator_recordDataPoint(long dataPoint);

    void ILongAggregatingDataAccumulator_recordDataPoint(long dataPoint, BlameStackSnapshot blameStack);
}
