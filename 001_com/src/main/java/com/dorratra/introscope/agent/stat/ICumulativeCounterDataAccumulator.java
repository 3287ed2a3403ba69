/*
 * Delta-only counter contract; the two-argument form attributes the delta to a given blame stack
 * snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

public interface ICumulativeCounterDataAccumulator extends IDataAccumulator
{
    void ILongCounterDataAccumulator_addOnlyDelta(long aDelta);

    void ILongCounterDataAccumulator_addOnlyDelta(long aDelta, BlameStackSnapshot aBlameStackSnapshot);
}
