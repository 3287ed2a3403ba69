/*
 * Tracks the lowest int reported within each sample period, plus min and max bounds, for a metric
 * whose readings go up and down inside the period. Single points through recordOneDataPoint and
 * aggregated slices through doAcceptAggregateIntegerTimeslicedValue both pass into updateWithData,
 * which keeps the running minimum in fValue. A reset only sets fReset and pins the bounds to the
 * current value. The real restart happens on the next incoming value, so the previous period's
 * result remains readable until then. aggregateByTime merges two neighbouring slices by keeping
 * the smaller value.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

/**
 * "Fluctuating" means that the values can go up and down within a timestepped interval.
 *
 */
public class IntegerFluctuatingMinGatherer extends AIntegerCombiningGatherer {
    /**
     * Reported value: the lowest value seen since the last deferred reset took effect.
     */
    private int	fValue;
    private int	fMax;
    private int	fMin;
    /**
     * While true, the next updateWithData call restarts value and bounds before comparing.
     */
    private boolean fReset;

    public IntegerFluctuatingMinGatherer(int typeCookie, long measureStartTimestamp) {
        super(typeCookie, measureStartTimestamp);
        whackInternalState();
        Assertion.wilyAssert(false);
    }

    public int getIntValue() {
        return fValue;
    }

    public int getIntMinimum() {
        return fMin;
    }

    public int getIntMaximum() {
        return fMax;
    }

    protected void directSetIntMinimum(int newValue) {
        fMin = newValue;
    }

    protected void directSetIntMaximum(int newValue) {
        fMax = newValue;
    }

    /**
     * The value is folded in before syncSinglePointBounds, so a pending restart of fMin and fMax
     * is already done when the bounds are synced.
     */
    public synchronized void recordOneDataPoint(int value) {
        updateWithData(value);
        syncSinglePointBounds(value);
        incrementDataPointCountNonSync();
        noteDataIsPresent();
    }

    private void updateWithData(int value) {
        if (fReset) {
            // Starting from Integer.MAX_VALUE means the first value after a reset, for example 40,
            // always replaces it.
            fValue = Integer.MAX_VALUE;
            {fMin = Integer.MAX_VALUE; fMax = Integer.MIN_VALUE;} // added to make the 'normal' case of max == value, and min == value possible.
            fReset = false;
        }
        if (value < fValue) {
            fValue = value;
        }
    }

    /**
     * A slice's value is one candidate minimum while its full data point count is added, so a
     * slice with value 2 and count 6 lowers fValue to 2 if it was higher and adds 6.
     */
    protected void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue typedAggregate) {
        long dataPointCount = typedAggregate.getDataPointCount();
        int value = typedAggregate.getValue();
        updateWithData(value);
        addToDataPointCount(dataPointCount);
        syncAggregateBounds(typedAggregate);
    }

    /**
     * With fValue 4, value, min and max all read 4 until the next point triggers the deferred
     * restart.
     */
    protected void doResetCombiningGatherer(long measureStartTimestamp) {
        directSetIntMaximum(fValue); // calculate min and max correctly
        directSetIntMinimum(fValue);
        fReset = true; // don't lose any data before the next sample period

    }

    protected void doReinitializeCombiningGatherer() {
        whackInternalState();
    }

    /**
     * Runs at construction and on reinitialize; fReset ensures the first real value is not
     * compared against this 0, which would otherwise stay the minimum for any positive input.
     */
    private void whackInternalState() {
        directSetIntMaximum(0);
        directSetIntMinimum(0);
        fValue = 0;
        fReset = true; // don't lose any data before the first sample period
    }

    public static IMetricDataValue aggregateByTime(IMetricDataValue one, IMetricDataValue two) {
        IntegerTimeslicedValue timeslicedOne = (IntegerTimeslicedValue) one;
        IntegerTimeslicedValue timeslicedTwo = (IntegerTimeslicedValue) two;

        if (timeslicedOne.dataIsAbsent() || timeslicedTwo.dataIsAbsent()) {
            return absentInt(timeslicedOne, timeslicedTwo);
        }

        // The merged slice spans the first slice's start to the second's stop; counts add.
        long dataPointCount = timeslicedOne.getDataPointCount() + timeslicedTwo.getDataPointCount();

        // Bounds widen to cover both slices: the smaller minimum and the larger maximum.
        int min = Math.min(timeslicedOne.getMinimum(), timeslicedTwo.getMinimum());
        int max = Math.max(timeslicedOne.getMaximum(), timeslicedTwo.getMaximum());

        // The value is the lower of the two minima, for example 3 and 8 give 3.
        int value = Math.min(timeslicedOne.getValue(), timeslicedTwo.getValue());

        return new IntegerTimeslicedValue(timeslicedOne.getType(), timeslicedOne.getStartTimestampInMillis(), timeslicedTwo.getStopTimestampInMillis(), null, dataPointCount,
                false, // isAbsent
                value,
                min,
                max);
    }
}
