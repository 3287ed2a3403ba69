package com.dorratra.introscope.agent.stat;

/**
 * Reports the highest value set within an interval.
 */
public interface IIntegerSaturationDataAccumulator extends IIntegerCounterDataAccumulator
{
}
