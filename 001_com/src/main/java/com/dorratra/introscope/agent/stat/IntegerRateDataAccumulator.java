/*
 * Counts incidents into a RateGatherer chosen per blame stack snapshot, either one at a time or in
 * batches. The methods without a snapshot forward with the empty snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.RateGatherer;
import com.dorratra.wilyassert.Assertion;

final class IntegerRateDataAccumulator extends AChangingDataAccumulator implements IIntegerRateDataAccumulator
{
    public IntegerRateDataAccumulator(AgentMetric aAgentMetric)
    {
        super(aAgentMetric);
        Assertion.wilyAssert(false); // constructing this accumulator always trips the assertion
    }

    private RateGatherer getRateGatherer(BlameStackSnapshot aBlameStackSnapshot)
    {
        // ClassCastException results if the snapshot's gatherer is not a RateGatherer.
        return (RateGatherer) getUnderlyingGatherer(aBlameStackSnapshot);
    }

    public void IIntegerRateDataAccumulator_addSingleIncident()
    {
        IIntegerRateDataAccumulator_addSingleIncident(BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public void IIntegerRateDataAccumulator_addBatchIncidents(int aBatchSize)
    {
        IIntegerRateDataAccumulator_addBatchIncidents(aBatchSize, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public void IIntegerAggregatingDataAccumulator_recordDataPoint(int aDataPoint)
    {
        IIntegerAggregatingDataAccumulator_recordDataPoint(aDataPoint, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public void IIntegerRateDataAccumulator_addSingleIncident(BlameStackSnapshot aBlameStackSnapshot)
    {
        getRateGatherer(aBlameStackSnapshot).addSingleIncident();
    }

    public void IIntegerRateDataAccumulator_addBatchIncidents(int aBatchSize, BlameStackSnapshot aBlameStackSnapshot)
    {
        // The batch size goes to the gatherer as given, with no check here on zero or negative
        // values.
        getRateGatherer(aBlameStackSnapshot).addBatchIncidents(aBatchSize);
    }


    /**
     * A data point is read as a count of incidents: recordDataPoint(5) makes the same gatherer
     * call as addBatchIncidents(5), and recordDataPoint(0) adds a batch of zero.
     */
    public void IIntegerAggregatingDataAccumulator_recordDataPoint(int aDataPoint, BlameStackSnapshot aBlameStackSnapshot)
    {
        getRateGatherer(aBlameStackSnapshot).addBatchIncidents(aDataPoint);
    }
}
