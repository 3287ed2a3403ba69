/*
 * Declares an int constant accumulator that reads its value unboxed.
 */
package com.dorratra.introscope.agent.stat;

public interface IIntegerConstantDataAccumulator extends IConstantDataAccumulator
{
    int IIntegerConstantDataAccumulator_getIntegerValue();
}
