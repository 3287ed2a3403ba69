package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Reports the value it was last set to.
 */
public interface IIntegerCounterDataAccumulator extends IDataAccumulator
{
    void IIntegerCounterDataAccumulator_setValue(int value);

    void IIntegerCounterDataAccumulator_setValue(int value, BlameStackSnapshot blameStack);
}
