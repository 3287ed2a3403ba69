/*
 * Declares a long counter that is set and read, either overall or per blame snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Reports the long value it was last set to.
 */
public interface ILongCounterDataAccumulator extends IDataAccumulator
{
    void ILongCounterDataAccumulator_setValue(long value);

    void ILongCounterDataAccumulator_setValue(long value, BlameStackSnapshot blameStack);

    /**
     * Reads back the value; the snapshot form reads it under that blame context.
     */
    long ILongCounterDataAccumulator_getLongValue();

    long ILongCounterDataAccumulator_getLongValue(BlameStackSnapshot blameStack);
}
