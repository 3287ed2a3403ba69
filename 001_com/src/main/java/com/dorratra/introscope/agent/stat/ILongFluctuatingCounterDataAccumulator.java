/*
 * Declares the long counter that can rise and fall. Each operation comes with a BlameStackSnapshot
 * overload.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * A long counter that goes up and down; its value is kept from interval to interval.
 */
public interface ILongFluctuatingCounterDataAccumulator extends ILongCounterDataAccumulator
{
    /**
     * Increment and decrement move the value by one; add and subtract move it by a long delta.
     */
    void ILongFluctuatingCounterDataAccumulator_increment();

    void ILongFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot blameStack);

    void ILongFluctuatingCounterDataAccumulator_decrement();

    void ILongFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot blameStack);

    void ILongFluctuatingCounterDataAccumulator_add(long delta);

    /**
     * The snapshot overloads record the change under that blame context.
     */
    void ILongFluctuatingCounterDataAccumulator_add(long delta, BlameStackSnapshot blameStack);

    void ILongFluctuatingCounterDataAccumulator_subtract(long delta);

    void ILongFluctuatingCounterDataAccumulator_subtract(long delta, BlameStackSnapshot blameStack);
}
