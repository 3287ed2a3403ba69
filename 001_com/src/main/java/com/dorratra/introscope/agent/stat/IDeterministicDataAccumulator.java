package com.dorratra.introscope.agent.stat;

/**
 * Reports values that were handed to it in advance, one per interval.
 */
public interface IDeterministicDataAccumulator extends IDataAccumulator
{
    boolean IDeterministicDataAccumulator_hasDataRemaining();
}
