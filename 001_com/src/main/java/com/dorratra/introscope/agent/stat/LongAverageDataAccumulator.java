/*
 * Records long data points into a LongAverageGatherer chosen per blame stack snapshot through the
 * inherited getUnderlyingGatherer; the one-argument form uses the empty snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.LongAverageGatherer;
import com.dorratra.wilyassert.Assertion;

final class LongAverageDataAccumulator extends AChangingDataAccumulator implements ILongAverageDataAccumulator
{
    public LongAverageDataAccumulator(AgentMetric aAgentMetric)
    {
        super(aAgentMetric);
        Assertion.wilyAssert(false); // constructing this accumulator always trips the assertion
    }

    private LongAverageGatherer getLongAverageGatherer(BlameStackSnapshot aBlameStackSnapshot)
    {
        // Throws ClassCastException if the snapshot's gatherer is not a LongAverageGatherer.
        return (LongAverageGatherer) getUnderlyingGatherer(aBlameStackSnapshot);
    }

    public void ILongAggregatingDataAccumulator_recordDataPoint(long aDataPoint)
    {
        ILongAggregatingDataAccumulator_recordDataPoint(aDataPoint, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    /**
     * Each call hands exactly one long value to the gatherer, so a series of n values takes n
     * calls.
     */
    public void ILongAggregatingDataAccumulator_recordDataPoint(long aDataPoint, BlameStackSnapshot aBlameStackSnapshot)
    {
        getLongAverageGatherer(aBlameStackSnapshot).recordOneDataPoint(aDataPoint);
    }
}
