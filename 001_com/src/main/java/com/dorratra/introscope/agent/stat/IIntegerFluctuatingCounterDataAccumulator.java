/*
 * Declares the int counter that can rise and fall. Each operation comes with an overload that
 * takes a BlameStackSnapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * A counter that goes up and down; its value is kept from interval to interval.
 */
public interface IIntegerFluctuatingCounterDataAccumulator extends IIntegerCounterDataAccumulator
{
    /**
     * Increment and decrement change the value by one; add and subtract change it by a given
     * delta.
     */
    void IIntegerFluctuatingCounterDataAccumulator_increment();

    void IIntegerFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot blameStack);

    void IIntegerFluctuatingCounterDataAccumulator_decrement();

    void IIntegerFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot blameStack);

    void IIntegerFluctuatingCounterDataAccumulator_add(int delta);

    void IIntegerFluctuatingCounterDataAccumulator_add(int delta, BlameStackSnapshot blameStack);

    void IIntegerFluctuatingCounterDataAccumulator_subtract(int delta);

    void IIntegerFluctuatingCounterDataAccumulator_subtract(int delta, BlameStackSnapshot blameStack);

    /**
     * Reads the current value, either overall or under one blame snapshot.
     */
    int IIntegerFluctuatingCounterDataAccumulator_getIntValue();

    int IIntegerFluctuatingCounterDataAccumulator_getIntValue(BlameStackSnapshot blameStack);
}
