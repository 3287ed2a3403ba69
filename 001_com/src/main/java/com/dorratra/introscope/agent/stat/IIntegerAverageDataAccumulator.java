package com.dorratra.introscope.agent.stat;

/**
 * Reports the average of the data points of an interval, with their minimum, maximum and count.
 */
public interface IIntegerAverageDataAccumulator extends IIntegerAggregatingDataAccumulator
{
}
