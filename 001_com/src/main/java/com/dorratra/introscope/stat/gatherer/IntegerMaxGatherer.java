/*
 * Records the largest int seen in each period, reported as both value and maximum, along with a
 * separate minimum. fValue serves as the maximum: getIntMaximum reads it and directSetIntMaximum
 * writes it, so bound syncing in the base class and value updates share one field. Single points
 * and non-empty aggregated slices both pass through updateWithData. Unlike the fluctuating
 * variants, reset zeroes the state at once, with no deferred flag. aggregateByTime merges two
 * neighbouring slices by taking the larger value.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

/**
 * Reports an I/B/T complex that has the same recent maximum value for I, B and T.
 *
 * In other words, this gatherer reports that maximum value that it has seen
 * for each time interval it processes.
 *
 * The count is the count of data points received.
 */
public class IntegerMaxGatherer extends AIntegerCombiningGatherer {
    /**
     * Value and maximum at once; any write to the maximum lands here.
     */
    private int fValue;
    private int fMin;

    public IntegerMaxGatherer(int typeCookie, long timestamp) {
        super(typeCookie, timestamp);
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
        return fValue;
    }

    protected void directSetIntMinimum(int newValue) {
        fMin = newValue;
    }

    protected void directSetIntMaximum(int newValue) {
        fValue = newValue;
    }

    /**
     * A single point is both the candidate maximum and the candidate minimum.
     */
    public synchronized void recordOneDataPoint(int value) {
        updateWithData(value, value);
        syncSinglePointBounds(value);
        incrementDataPointCountNonSync();
        noteDataIsPresent();
    }

    /**
     * Both comparisons start from the zeroed state left by whackInternalState: from there a point
     * of 5 raises fValue to 5 and leaves fMin at 0, while a point of -3 lowers fMin to -3 and
     * leaves fValue at 0.
     */
    private void updateWithData(int value, int minValue) {
        if (value > fValue) {
            fValue = value;
        }

        if (minValue < fMin) {
            fMin = minValue;
        }
    }

    protected void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue typedAggregate) {
        // Slices with a count of 0 are skipped entirely, so their value and minimum never reach
        // the comparisons or the count.
        if (typedAggregate.getDataPointCount() != 0) {
            long dataPointCount = typedAggregate.getDataPointCount();
            int value = typedAggregate.getValue();
            int min = typedAggregate.getMinimum();
            updateWithData(value, min);
            syncAggregateBounds(typedAggregate);
            addToDataPointCount(dataPointCount);
        }
    }

    /**
     * Reset and reinitialize both zero the state immediately.
     */
    protected void doResetCombiningGatherer(long timestampInMillis) {
        whackInternalState();
    }

    protected void doReinitializeCombiningGatherer() {
        whackInternalState();
    }

    /**
     * No separate maximum is zeroed because fValue is the maximum.
     */
    private void whackInternalState() {
        directSetIntMinimum(0);
        fValue = 0;
    }

    public static IMetricDataValue aggregateByTime(IMetricDataValue one, IMetricDataValue two) {
        IntegerTimeslicedValue timeslicedOne = (IntegerTimeslicedValue) one;
        IntegerTimeslicedValue timeslicedTwo = (IntegerTimeslicedValue) two;

        if (timeslicedOne.dataIsAbsent() || timeslicedTwo.dataIsAbsent()) {
            return absentInt(timeslicedOne, timeslicedTwo);
        }

        // The result spans from one's start to two's stop; counts add.
        long dataPointCount = timeslicedOne.getDataPointCount() + timeslicedTwo.getDataPointCount();

        int min = Math.min(timeslicedOne.getMinimum(), timeslicedTwo.getMinimum());
        int max = Math.max(timeslicedOne.getMaximum(), timeslicedTwo.getMaximum());

        // The larger value wins, for example 6 and 9 give 9.
        int value = Math.max(timeslicedOne.getValue(), timeslicedTwo.getValue());

        return new IntegerTimeslicedValue(timeslicedOne.getType(), timeslicedOne.getStartTimestampInMillis(), timeslicedTwo.getStopTimestampInMillis(), null, dataPointCount,
                false, // isAbsent
                value,
                min,
                max);
    }
}
