package com.dorratra.introscope.stat.gatherer;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

/**
 * Use me if you have an int that just goes up and up over time.
 * When these are summed by timeslice, the result is approximate, not exact.
 * To get exact results, use a Delta Gatherer.
 * To combine regions of these together, use the last point of each timeslice.
 *
 */
public class IntegerMonotonicallyIncreasingCounterGatherer extends AIntegerCombiningGatherer {
    /**
     * There is no max field. The maximum always reads as the current value.
     */
    private int	fValue;
    private int	fMinimum;

    public IntegerMonotonicallyIncreasingCounterGatherer(int typeCookie, long measureStartTimestamp) {
        super(typeCookie, measureStartTimestamp);
        Assertion.wilyAssert(TypeInquisitor.isTimestamp(typeCookie)); // has to be a timestamp, so we know how to aggregate correctly
    }

    public int getIntValue() {
        return fValue;
    }

    public int getIntMinimum() {
        return fMinimum;
    }

    public int getIntMaximum() {
        return getIntValue();
    }

    protected void directSetIntValue(int newValue) {
        fValue = newValue;
    }

    protected void directSetIntMinimum(int newValue) {
        fMinimum = newValue;
    }

    protected void directSetIntMaximum(int newValue) {
        // Nothing is stored here, because the maximum is always fValue.
        Assertion.wilyAssert(false); // no separate max, since it's identical to value anyway...
    }

    public synchronized void setValue(int value) {
        setValueUnsync(value);
    }

    public synchronized void increment() {
        // The read and the write happen under the same lock. setValueUnsync relies on its caller
        // holding the monitor.
        setValueUnsync(getIntValue() + 1);
    }

    public synchronized void add(int delta) {
        Assertion.wilyAssert(false);
        setValueUnsync(getIntValue() + delta);
    }

    /**
     * These are 'timestamp' gatherers.  If you have an incoming piece of data from a timeslice, it's a max for that timeslice,
     * and by merging we keep the appropriate max or min for the entire region.
     * (max or min depending on what field it is)
     */
    protected void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue typedAggregate) {
        if (typedAggregate.getDataPointCount() != 0) {
            Assertion.wilyAssert(false); // would have to change this code for this to be correct
            // The aggregate's value replaces the counter rather than adding to it, so the last
            // aggregate accepted wins.
            directSetIntValue(typedAggregate.getValue());
            syncAggregateBounds(typedAggregate);
            addToDataPointCount(typedAggregate.getDataPointCount());
        }
    }

    private void setValueUnsync(int value) {
        Assertion.wilyAssert(false);
        directSetIntValue(value);
        syncSinglePointBounds(value);

        incrementDataPointCountNonSync();
        noteDataIsPresent();

        newDataPointsReceived();
    }

    /**
     * A reset keeps the value so the counter carries across periods. Only reinitialize sets it
     * back to zero.
     */
    protected void doResetCombiningGatherer(long measureStartTimestamp) {
        // nothing to do
    }

    protected void doReinitializeCombiningGatherer() {
        directSetIntValue(0);
        directSetIntMinimum(0);
    }
}
