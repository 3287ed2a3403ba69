package com.dorratra.introscope.agent.stat;

/**
 * An accumulator of a string metric.
 */
public interface IStringDataAccumulator extends IDataAccumulator
{
}
