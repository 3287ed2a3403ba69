package com.dorratra.introscope.agent.stat;

/**
 * Reports every string it is given, not only the last one of an interval.
 */
public interface IStringEveryEventDataAccumulator extends IStringDataAccumulator
{
    void IStringEveryEventDataAccumulator_addString(String value);
}
