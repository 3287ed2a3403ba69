/*
 * Tracks the highest int reported within each sample period, plus min and max bounds, for a metric
 * whose readings go up and down inside the period. Single points come through recordOneDataPoint
 * and pre-aggregated slices through doAcceptAggregateIntegerTimeslicedValue, and both feed
 * updateValue, which keeps the running maximum in fValue. Reset and reinitialize only raise
 * fReset. The actual clearing waits until the next incoming value, so the last period's figures
 * stay readable in between. The static aggregateByTime merges two neighbouring slices of this
 * type.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

/**
 * "Fluctuating" means that the values can go up and down within a timestepped interval.
 *
 */
public class IntegerFluctuatingMaxGatherer extends AIntegerCombiningGatherer {
    /**
     * Reported value: the highest value seen since the last deferred reset took effect.
     */
    private int			fValue;
    private int			fMax;
    private int			fMin;
    /**
     * While true, the next updateValue call restarts fValue, fMin and fMax before it compares.
     */
    private boolean		fReset;

    public IntegerFluctuatingMaxGatherer(int typeCookie, long measureStartTimestamp) {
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
     * updateValue runs before syncSinglePointBounds, so a pending restart of fMin and fMax has
     * already happened when the bounds are synced.
     */
    public synchronized void recordOneDataPoint(int value) {
        updateValue(value);
        syncSinglePointBounds(value);

        incrementDataPointCountNonSync();
        noteDataIsPresent();
    }

    private void updateValue(int value) {
        // First value after a reset. fValue starts at Integer.MIN_VALUE so any int, for example
        // -5, replaces it. The bounds are set to the inverted extremes, MAX_VALUE for min and
        // MIN_VALUE for max.
        if (fReset) {
            fValue = Integer.MIN_VALUE;
            fReset = false;
            {fMin = Integer.MAX_VALUE; fMax = Integer.MIN_VALUE;} // weird but sometimes not init'ed to 'normal'
        }
        if (value > fValue) {
            fValue = value;
        }
    }

    /**
     * A slice counts as a single candidate maximum but adds its whole data point count; a slice
     * with value 9 and count 4 raises fValue to 9 if it was lower and adds 4 to the count.
     */
    protected void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue typedAggregate) {
        long dataPointCount = typedAggregate.getDataPointCount();
        int value = typedAggregate.getValue();
        updateValue(value);
        addToDataPointCount(dataPointCount);
        syncAggregateBounds(typedAggregate);
    }

    /**
     * Both bounds are pinned to the last period's maximum and the reset is only flagged, so with
     * fValue 12, min, max and value all read 12 until the next point arrives.
     */
    protected void doResetCombiningGatherer(long measureStartTimestamp) {
        directSetIntMinimum(fValue); // calculate min and max correctly
        directSetIntMaximum(fValue);
        fReset = true; // don't lose any data before the next sample period
    }

    protected void doReinitializeCombiningGatherer() {
        whackInternalState();
    }

    /**
     * Used at construction and on reinitialize; the zeros stay visible only until the first value,
     * because fReset makes that value overwrite them instead of being compared with 0.
     */
    private void whackInternalState() {
        directSetIntMinimum(0);
        directSetIntMaximum(0);
        fValue = 0;
        fReset = true;
    }

    public static IMetricDataValue aggregateByTime(IMetricDataValue one, IMetricDataValue two) {
        IntegerTimeslicedValue timeslicedOne = (IntegerTimeslicedValue) one;
        IntegerTimeslicedValue timeslicedTwo = (IntegerTimeslicedValue) two;

        if (timeslicedOne.dataIsAbsent() || timeslicedTwo.dataIsAbsent()) {
            return absentInt(timeslicedOne, timeslicedTwo); // these must both be present to have a valid aggregate
        }

        // The merged slice runs from the first slice's start to the second's stop, so one is
        // expected to precede two; counts add.
        long dataPointCount = timeslicedOne.getDataPointCount() + timeslicedTwo.getDataPointCount();

        int min = Math.min(timeslicedOne.getMinimum(), timeslicedTwo.getMinimum());
        int max = Math.max(timeslicedOne.getMaximum(), timeslicedTwo.getMaximum());

        // The value is the larger of the two maxima, for example 7 and 11 give 11.
        int value = Math.max(timeslicedOne.getValue(), timeslicedTwo.getValue());

        return new IntegerTimeslicedValue(timeslicedOne.getType(), timeslicedOne.getStartTimestampInMillis(), timeslicedTwo.getStopTimestampInMillis(), null, dataPointCount,
                false, // isAbsent
                value,
                min,
                max);
    }
}
