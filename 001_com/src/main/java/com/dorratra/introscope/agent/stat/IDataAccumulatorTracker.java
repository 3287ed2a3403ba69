package com.dorratra.introscope.agent.stat;

/**
 * Told of every accumulator that a DataAccumulatorFactory starts and stops caching.
 */
public interface IDataAccumulatorTracker
{
    void IDataAccumulatorTracker_trackAccumulator(IDataAccumulator accumulator);

    void IDataAccumulatorTracker_untrackAccumulator(IDataAccumulator accumulator);
}
