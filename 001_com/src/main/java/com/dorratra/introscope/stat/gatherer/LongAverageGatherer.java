package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.math.RunningLongAverage;

public class LongAverageGatherer extends ALongCombiningGatherer {
    /**
     * Min and max are tracked here. The average itself lives only in fRunningAverage.
     */
    private long fMinimum;
    private long fMaximum;
    private RunningLongAverage fRunningAverage;

    public LongAverageGatherer(int typeCookie, long measureStartTimestamp) {
        super(typeCookie, measureStartTimestamp);

        fRunningAverage = new RunningLongAverage();
    }

    public long getLongValue() {
        return fRunningAverage.getAverage();
    }

    public long getLongMinimum() {
        return fMinimum;
    }

    public long getLongMaximum() {
        return fMaximum;
    }

    protected void directSetLongMinimum(long newValue) {
        fMinimum = newValue;
    }

    protected void directSetLongMaximum(long newValue) {
        fMaximum = newValue;
    }

    public synchronized void recordOneDataPoint(long value) {
        fRunningAverage.combineValue(value);
        syncSinglePointBounds(value);

        incrementDataPointCountNonSync();
        noteDataIsPresent();
    }

    /**
     * Add the aggregate to the current gatherer.
     * @see AGatherer
     */
    protected void doAcceptAggregateLongTimeslicedValue(LongTimeslicedValue typedAggregate) {
        // An empty aggregate is skipped so it adds no weight to the average and nothing to the
        // count.
        if (typedAggregate.getDataPointCount() != 0) {
            long dataPointCount = typedAggregate.getDataPointCount();
            long value = typedAggregate.getValue();
            long min = typedAggregate.getMinimum();
            long max = typedAggregate.getMaximum();
            // The aggregate's point count is its weight, so a slice of many points moves the
            // average more than a single point does.
            fRunningAverage.combineValue(value, dataPointCount, min, max);
            syncAggregateBounds(typedAggregate);
            addToDataPointCount(typedAggregate.getDataPointCount());
        }
    }

    protected void doResetCombiningGatherer(long measureStartTimestamp) {
        whackInternalState();
    }

    protected void doReinitializeCombiningGatherer() {
        whackInternalState();
    }

    private void whackInternalState() {
        directSetLongMinimum(0);
        directSetLongMaximum(0);
        fRunningAverage.reset();
    }
    // An approximation to a weighted average.
    private static final long kMaxCount = 200000;
    /**
     * Keeping both counts and values under these limits keeps the fast path in range. 200000 *
     * 3000000 = 600000000000, and two such products still fit easily in a long. Counts of at most
     * 200000 also fit the int casts.
     */
    private static final long kMaxValue = 3000000;
    /**
     * @param pieceOfAverage1 The value of one piece of the average.
     * @param pieceCount1 How many (sort of) values does having the value pieceOfAverage1 represent? Consider this the weight to place on pieceOfAverage1.
     * @param pieceOfAverage2 The value of another piece of the average.
     * @param pieceCount2 The weight to place on pieceOfAverage2.
     * @return A value intended to be somewhere between the two pieces, but weighted in such a way that number of data points is taken into account,
     * but the computation value itself does not overflow even if given huge numbers. Large inputs are computed in floating point
     * instead. If the two counts add up to 0, a simple, unweighted average is done.
     */
    private static long fastLongWeightedAverage(long pieceOfAverage1, long pieceCount1, long pieceOfAverage2, long pieceCount2) {
        // When the total count is zero, a plain mean avoids dividing by zero. For example, 10 and
        // 20 give 15.
        if (pieceCount1 + pieceCount2 == 0)
            return (pieceOfAverage1 + pieceOfAverage2) / 2;
        else if (pieceCount1 <= kMaxCount && pieceCount2 <= kMaxCount && pieceOfAverage1 <= kMaxValue && pieceOfAverage2 <= kMaxValue) {
            // For example, 100 with count 3 and 200 with count 1 give (300 + 200) / 4 = 125. Long
            // division truncates toward zero.
            return (pieceOfAverage1 * (int)pieceCount1 + pieceOfAverage2 * (int)pieceCount2) / ((int)pieceCount1 + (int)pieceCount2);
        } else {
            // This slower path is needed when any value is above the thresholds above.
            // It is better to take the time hit on such a relatively rare event than to overflow.
            double average = (double)pieceOfAverage1 * pieceCount1 + (double)pieceOfAverage2 * pieceCount2;
            // The cast to long truncates any fraction toward zero.
            average /= (double)pieceCount1 + pieceCount2;
            return (long)average;
        }
    }

    /**
     * If I don't have valid data, return an absent point. Otherwise, take the min and max of whatever
     * stats exist, add the data point count, and be sure to average correctly.
     */
    public static IMetricDataValue aggregateByTime(IMetricDataValue one, IMetricDataValue two) {
        LongTimeslicedValue timeslicedOne = (LongTimeslicedValue) one;
        LongTimeslicedValue timeslicedTwo = (LongTimeslicedValue) two;

        if (timeslicedOne.dataIsAbsent() || timeslicedTwo.dataIsAbsent()) {
            return absentLong(timeslicedOne, timeslicedTwo);
        }

        long dataPointCount = timeslicedOne.getDataPointCount() + timeslicedTwo.getDataPointCount();

        long min = Math.min(timeslicedOne.getMinimum(), timeslicedTwo.getMinimum());
        long max = Math.max(timeslicedOne.getMaximum(), timeslicedTwo.getMaximum());

        // Each slice is weighted by its own point count. For example, 100 over 3 points and 200
        // over 1 point average to 125, not 150.
        long value = fastLongWeightedAverage(timeslicedOne.getValue(),
                                             timeslicedOne.getDataPointCount(),
                                             timeslicedTwo.getValue(),
                                             timeslicedTwo.getDataPointCount());
        // The start comes from one and the stop from two, so one must be the earlier slice.
        return new LongTimeslicedValue(timeslicedOne.getType(),
                                       timeslicedOne.getStartTimestampInMillis(),
                                       timeslicedTwo.getStopTimestampInMillis(),
                                       null,
                                       dataPointCount,
                                       false, // isAbsent
                                       value,
                                       min,
                                       max);
    }
}
