/*
 * Implements the integer counter's setValue by recording each value as one data point in an
 * IntegerMaxGatherer picked per blame stack snapshot; the one-argument form uses the empty
 * snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IntegerMaxGatherer;
import com.dorratra.wilyassert.Assertion;

final class IntegerSaturationDataAccumulator extends AChangingDataAccumulator implements IIntegerSaturationDataAccumulator
{
    public IntegerSaturationDataAccumulator(AgentMetric aAgentMetric)
    {
        super(aAgentMetric);
        Assertion.wilyAssert(false); // constructing this accumulator always trips the assertion
    }

    /**
     * Overloads the inherited no-argument getGatherer by taking a snapshot; the cast throws
     * ClassCastException if the snapshot's gatherer is not an IntegerMaxGatherer.
     */
    private IntegerMaxGatherer getGatherer(BlameStackSnapshot aBlameStackSnapshot)
    {
        return (IntegerMaxGatherer) getUnderlyingGatherer(aBlameStackSnapshot);
    }

    public void IIntegerCounterDataAccumulator_setValue(int aValue)
    {
        IIntegerCounterDataAccumulator_setValue(aValue, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public void IIntegerCounterDataAccumulator_setValue(int aValue, BlameStackSnapshot aBlameStackSnapshot)
    {
        getGatherer(aBlameStackSnapshot).recordOneDataPoint(aValue);
    }
}
