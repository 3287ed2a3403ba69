/*
 * Records int data points into an IntegerAverageGatherer picked per blame stack snapshot through
 * the inherited getUnderlyingGatherer; the one-argument form records under the empty snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IntegerAverageGatherer;
import com.dorratra.wilyassert.Assertion;

final class IntegerAverageDataAccumulator extends AChangingDataAccumulator implements IIntegerAverageDataAccumulator
{
    public IntegerAverageDataAccumulator(AgentMetric aAgentMetric)
    {
        super(aAgentMetric);
        Assertion.wilyAssert(false); // constructing this accumulator always trips the assertion
    }

    private IntegerAverageGatherer getIntegerAverageGatherer(BlameStackSnapshot aBlameStackSnapshot)
    {
        // Casting the returned gatherer throws ClassCastException if it is not an
        // IntegerAverageGatherer.
        return (IntegerAverageGatherer) getUnderlyingGatherer(aBlameStackSnapshot);
    }

    public void IIntegerAggregatingDataAccumulator_recordDataPoint(int aDataPoint)
    {
        IIntegerAggregatingDataAccumulator_recordDataPoint(aDataPoint, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    /**
     * Each call passes exactly one point to the gatherer, so a batch of values needs one call per
     * value.
     */
    public void IIntegerAggregatingDataAccumulator_recordDataPoint(int aDataPoint, BlameStackSnapshot aBlameStackSnapshot)
    {
        getIntegerAverageGatherer(aBlameStackSnapshot).recordOneDataPoint(aDataPoint);
    }
}
