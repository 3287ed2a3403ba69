/*
 * Declares the int counter that only rises. Each step comes with an overload that takes a blame
 * snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * A counter that only goes up.
 */
public interface IIntegerMonotonicallyIncreasingCounterDataAccumulator extends IIntegerCounterDataAccumulator
{
    void IIntegerMonotonicallyIncreasingCounterDataAccumulator_increment();

    void IIntegerMonotonicallyIncreasingCounterDataAccumulator_increment(BlameStackSnapshot blameStack);

    /**
     * Adds a delta rather than one; the snapshot form records it under that blame context.
     */
    void IIntegerMonotonicallyIncreasingCounterDataAccumulator_add(int delta);

    void IIntegerMonotonicallyIncreasingCounterDataAccumulator_add(int delta, BlameStackSnapshot blameStack);
}
