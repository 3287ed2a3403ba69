package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Combines the data points of an interval into one value (such as their average or count).
 */
public interface IIntegerAggregatingDataAccumulator extends IDataAccumulator
{
    void IIntegerAggregatingDataAccumulator_recordDataPoint(int dataPoint);

    void IIntegerAggregatingDataAccumulator_recordDataPoint(int dataPoint, BlameStackSnapshot blameStack);
}
