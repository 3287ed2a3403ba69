/*
 * Offers an int counter that can be set, incremented, decremented, added to, subtracted from and
 * read. Each method without a snapshot forwards to its snapshot overload with the empty blame
 * stack snapshot. Each snapshot overload looks up the gatherer for that snapshot, casts it to
 * IntegerFluctuatingCounterGatherer and calls the matching method, so all counter state lives in
 * the gatherers rather than in this class.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IntegerFluctuatingCounterGatherer;
import com.dorratra.wilyassert.Assertion;

final class IntegerFluctuatingCounterDataAccumulator extends AChangingDataAccumulator implements IIntegerFluctuatingCounterDataAccumulator
{
    public IntegerFluctuatingCounterDataAccumulator(AgentMetric aAgentMetric)
    {
        super(aAgentMetric);
        Assertion.wilyAssert(false); // constructing this accumulator always trips the assertion
    }

    private IntegerFluctuatingCounterGatherer getIntegerFluctuatingCounterGatherer(BlameStackSnapshot aBlameStackSnapshot)
    {
        // Throws ClassCastException if the gatherer for the snapshot has another type.
        return (IntegerFluctuatingCounterGatherer) getUnderlyingGatherer(aBlameStackSnapshot);
    }

    public void IIntegerCounterDataAccumulator_setValue(int aValue)
    {
        IIntegerCounterDataAccumulator_setValue(aValue, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public void IIntegerFluctuatingCounterDataAccumulator_increment()
    {
        IIntegerFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public void IIntegerFluctuatingCounterDataAccumulator_decrement()
    {
        IIntegerFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public void IIntegerFluctuatingCounterDataAccumulator_add(int aValue)
    {
        IIntegerFluctuatingCounterDataAccumulator_add(aValue, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public void IIntegerFluctuatingCounterDataAccumulator_subtract(int aValue)
    {
        IIntegerFluctuatingCounterDataAccumulator_subtract(aValue, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    /**
     * Reads through the same empty snapshot the other no-snapshot methods write through.
     */
    public int IIntegerFluctuatingCounterDataAccumulator_getIntValue()
    {
        return IIntegerFluctuatingCounterDataAccumulator_getIntValue(BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    /**
     * Carries the IIntegerCounterDataAccumulator prefix rather than the fluctuating one, so it
     * comes from a broader counter interface; it delegates to the gatherer's setValue.
     */
    public void IIntegerCounterDataAccumulator_setValue(int aValue, BlameStackSnapshot aBlameStackSnapshot)
    {
        getIntegerFluctuatingCounterGatherer(aBlameStackSnapshot).setValue(aValue);
    }

    public void IIntegerFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot aBlameStackSnapshot)
    {
        getIntegerFluctuatingCounterGatherer(aBlameStackSnapshot).increment();
    }

    public void IIntegerFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot aBlameStackSnapshot)
    {
        getIntegerFluctuatingCounterGatherer(aBlameStackSnapshot).decrement();
    }

    /**
     * add and subtract pass the amount straight through as given; for example add(3) then
     * subtract(5) issues gatherer calls add(3) and subtract(5), with any range handling left to
     * the gatherer.
     */
    public void IIntegerFluctuatingCounterDataAccumulator_add(int aValue, BlameStackSnapshot aBlameStackSnapshot)
    {
        getIntegerFluctuatingCounterGatherer(aBlameStackSnapshot).add(aValue);
    }

    public void IIntegerFluctuatingCounterDataAccumulator_subtract(int aValue, BlameStackSnapshot aBlameStackSnapshot)
    {
        getIntegerFluctuatingCounterGatherer(aBlameStackSnapshot).subtract(aValue);
    }

    /**
     * Returns whatever the snapshot's gatherer currently reports.
     */
    public int IIntegerFluctuatingCounterDataAccumulator_getIntValue(BlameStackSnapshot aBlameStackSnapshot)
    {
        return getIntegerFluctuatingCounterGatherer(aBlameStackSnapshot).getIntValue();
    }
}
