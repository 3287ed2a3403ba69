/*
 * Declares the int form of a deterministic accumulator, fed by arrays.
 */
package com.dorratra.introscope.agent.stat;

public interface IDeterministicIntegerDataAccumulator extends IDeterministicDataAccumulator
{
    void IDeterministicIntegerDataAccumulator_addValues(int[] values);
}
