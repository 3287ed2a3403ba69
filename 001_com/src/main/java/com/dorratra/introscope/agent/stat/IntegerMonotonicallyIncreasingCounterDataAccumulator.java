/*
 * Offers an int counter with set, increment and add operations but no decrement or subtract. Each
 * method without a snapshot forwards with the empty blame stack snapshot, and each snapshot
 * overload fetches that snapshot's gatherer, casts it to
 * IntegerMonotonicallyIncreasingCounterGatherer and calls the same-named method. There is no
 * getter here, so reading the count goes through other members.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IntegerMonotonicallyIncreasingCounterGatherer;
import com.dorratra.wilyassert.Assertion;

final class IntegerMonotonicallyIncreasingCounterDataAccumulator extends AChangingDataAccumulator implements IIntegerMonotonicallyIncreasingCounterDataAccumulator
{
    public IntegerMonotonicallyIncreasingCounterDataAccumulator(AgentMetric aAgentMetric)
    {
        super(aAgentMetric);
        Assertion.wilyAssert(false); // constructing this accumulator always trips the assertion
    }

    private IntegerMonotonicallyIncreasingCounterGatherer getIntegerMonotonicallyIncreasingCounterGatherer(BlameStackSnapshot aBlameStackSnapshot)
    {
        // ClassCastException results if the snapshot's gatherer has another type.
        return (IntegerMonotonicallyIncreasingCounterGatherer) getUnderlyingGatherer(aBlameStackSnapshot);
    }

    public void IIntegerCounterDataAccumulator_setValue(int aValue)
    {
        IIntegerCounterDataAccumulator_setValue(aValue, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_increment()
    {
        IIntegerMonotonicallyIncreasingCounterDataAccumulator_increment(BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_add(int aValue)
    {
        IIntegerMonotonicallyIncreasingCounterDataAccumulator_add(aValue, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    /**
     * Passes the value through unchecked; whether a lower value is accepted is left to the
     * gatherer's setValue.
     */
    public void IIntegerCounterDataAccumulator_setValue(int aValue, BlameStackSnapshot aBlameStackSnapshot)
    {
        getIntegerMonotonicallyIncreasingCounterGatherer(aBlameStackSnapshot).setValue(aValue);
    }

    public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_increment(BlameStackSnapshot aBlameStackSnapshot)
    {
        getIntegerMonotonicallyIncreasingCounterGatherer(aBlameStackSnapshot).increment();
    }

    /**
     * add(n) is one gatherer call, not n increments; add(4) makes a single add(4) call.
     */
    public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_add(int aValue, BlameStackSnapshot aBlameStackSnapshot)
    {
        getIntegerMonotonicallyIncreasingCounterGatherer(aBlameStackSnapshot).add(aValue);
    }
}
