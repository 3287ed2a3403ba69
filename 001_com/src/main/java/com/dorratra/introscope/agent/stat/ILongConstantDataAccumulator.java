/*
 * Declares a long constant accumulator that reads its value unboxed.
 */
package com.dorratra.introscope.agent.stat;

public interface ILongConstantDataAccumulator extends IConstantDataAccumulator
{
    long ILongConstantDataAccumulator_getLongValue();
}
