package com.dorratra.introscope.agent.stat;

/**
 * An accumulator whose value is fixed when it is made.
 */
public interface IConstantDataAccumulator extends IDataAccumulator
{
    /**
     * The constant, boxed.
     */
    Object IConstantDataAccumulator_getValue();
}
