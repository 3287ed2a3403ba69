/*
 * Declares the long counter that only rises. Each step comes with an overload that takes a blame
 * snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * A long counter that only goes up.
 */
public interface ILongMonotonicallyIncreasingCounterDataAccumulator extends ILongCounterDataAccumulator
{
    void ILongMonotonicallyIncreasingCounterDataAccumulator_increment();

    void ILongMonotonicallyIncreasingCounterDataAccumulator_increment(BlameStackSnapshot blameStack);

    /**
     * Adds a delta, given here as an int, to the long counter.
     */
    void ILongMonotonicallyIncreasingCounterDataAccumulator_add(int delta);

    void ILongMonotonicallyIncreasingCounterDataAccumulator_add(int delta, BlameStackSnapshot blameStack);
}
