/*
 * Offers a long counter that can be set, incremented, decremented, added to, subtracted from and
 * read. Each method without a snapshot forwards to its snapshot overload using the empty blame
 * stack snapshot. Each snapshot overload fetches that snapshot's gatherer, casts it to
 * LongFluctuatingCounterGatherer and calls the same-named method.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.LongFluctuatingCounterGatherer;
import com.dorratra.wilyassert.Assertion;

final class LongFluctuatingCounterDataAccumulator extends AChangingDataAccumulator implements ILongFluctuatingCounterDataAccumulator
{
    public LongFluctuatingCounterDataAccumulator(AgentMetric aAgentMetric)
    {
        super(aAgentMetric);
        Assertion.wilyAssert(false); // constructing this accumulator always trips the assertion
    }

    private LongFluctuatingCounterGatherer getLongFluctuatingCounterGatherer(BlameStackSnapshot aBlameStackSnapshot)
    {
        // ClassCastException results if the snapshot's gatherer has another type.
        return (LongFluctuatingCounterGatherer) getUnderlyingGatherer(aBlameStackSnapshot);
    }

    public void ILongCounterDataAccumulator_setValue(long aValue)
    {
        ILongCounterDataAccumulator_setValue(aValue, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    /**
     * setValue and getLongValue carry the ILongCounterDataAccumulator prefix, the same one
     * CumulativeCounterDataAccumulator uses for addOnlyDelta, while the step methods carry the
     * fluctuating prefix.
     */
    public void ILongCounterDataAccumulator_setValue(long aValue, BlameStackSnapshot aBlameStackSnapshot)
    {
        getLongFluctuatingCounterGatherer(aBlameStackSnapshot).setValue(aValue);
    }

    public void ILongFluctuatingCounterDataAccumulator_increment()
    {
        ILongFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public void ILongFluctuatingCounterDataAccumulator_decrement()
    {
        ILongFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public void ILongFluctuatingCounterDataAccumulator_add(long aValue)
    {
        ILongFluctuatingCounterDataAccumulator_add(aValue, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public void ILongFluctuatingCounterDataAccumulator_subtract(long aValue)
    {
        ILongFluctuatingCounterDataAccumulator_subtract(aValue, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    /**
     * Reads through the same empty snapshot the other no-snapshot methods write through.
     */
    public long ILongCounterDataAccumulator_getLongValue()
    {
        return ILongCounterDataAccumulator_getLongValue(BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public void ILongFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot aBlameStackSnapshot)
    {
        getLongFluctuatingCounterGatherer(aBlameStackSnapshot).increment();
    }

    public void ILongFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot aBlameStackSnapshot)
    {
        getLongFluctuatingCounterGatherer(aBlameStackSnapshot).decrement();
    }

    /**
     * add and subtract pass the long amount straight to the gatherer with no sign or range check
     * here; add(10) then subtract(3) makes gatherer calls add(10) and subtract(3).
     */
    public void ILongFluctuatingCounterDataAccumulator_add(long aValue, BlameStackSnapshot aBlameStackSnapshot)
    {
        getLongFluctuatingCounterGatherer(aBlameStackSnapshot).add(aValue);
    }

    public void ILongFluctuatingCounterDataAccumulator_subtract(long aValue, BlameStackSnapshot aBlameStackSnapshot)
    {
        getLongFluctuatingCounterGatherer(aBlameStackSnapshot).subtract(aValue);
    }

    /**
     * Returns whatever the snapshot's gatherer reports at the time of the call.
     */
    public long ILongCounterDataAccumulator_getLongValue(BlameStackSnapshot aBlameStackSnapshot)
    {
        return getLongFluctuatingCounterGatherer(aBlameStackSnapshot).getLongValue();
    }
}
