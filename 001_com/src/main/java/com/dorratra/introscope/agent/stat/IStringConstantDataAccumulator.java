/*
 * Declares a string constant accumulator that reads its value as a string.
 */
package com.dorratra.introscope.agent.stat;

public interface IStringConstantDataAccumulator extends IConstantDataAccumulator, IStringDataAccumulator
{
    String IStringConstantDataAccumulator_getStringValue();
}
