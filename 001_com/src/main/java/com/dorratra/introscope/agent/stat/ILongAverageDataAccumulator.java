package com.dorratra.introscope.agent.stat;

/**
 * Reports the average of the long data points of an interval, with their minimum, maximum and
 * count.
 */
public interface ILongAverageDataAccumulator extends ILongAggregatingDataAccumulator
{
}
