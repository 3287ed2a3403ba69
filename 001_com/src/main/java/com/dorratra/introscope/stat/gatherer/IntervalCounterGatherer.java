/*
 * Counts incidents per period, each weighing 1, and harvests the count as value, with bounds 0 and
 * the count. Incidents arrive singly through addSingleIncident, in batches through
 * addBatchIncidents, or as aggregated slices whose counts are added. noteWithoutIncident only
 * marks data present, so a quiet period can be flagged present without changing the count. No
 * state is held here beyond what the base class keeps, so reset and reinitialize do nothing.
 * aggregateByTime merges two slices by adding their counts.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

public class IntervalCounterGatherer extends ACombiningGatherer {

    public IntervalCounterGatherer(int typeCookie, long measureStartTimestamp) {
        super(typeCookie, measureStartTimestamp);
        Assertion.wilyAssert(false);
    }

    protected void doResetCombiningGatherer(long measureStartTimestamp) {
        // nothing to do
    }

    protected void doReinitializeCombiningGatherer() {
        // nothing to do
    }

    /**
     * An absent period yields an absent slice. Otherwise, with 5 incidents the slice has count 5,
     * value 5, min 0 and max 5.
     */
    protected ATimeslicedValue doCombiningHarvest(long measureEndTimestamp, BlameStackSnapshot blameStack) {
         if  (isDataAbsent()) {
            return new LongTimeslicedValue(getESETypeCookie(),
                                           getStartTimestampInMillis(),
                                           measureEndTimestamp,
                                           blameStack,
                                           true); // isDataAbsent
        }
        return new LongTimeslicedValue(getESETypeCookie(),
                                       getStartTimestampInMillis(),
                                       measureEndTimestamp,
                                       blameStack,
                                       getDataPointCount(), // create a timeslicedValue with data point count as value, each data point came with a value "1"
                                       false,
                                       getDataPointCount(),
                                       0,
                                       getDataPointCount());
    }

    /**
     * Only the incoming count is used; the incoming value and bounds are ignored, since they can
     * be rebuilt from the count.
     */
    protected void doAcceptAggregateTimeslicedValue(IMetricDataValue value) throws IncompatibleTypesException {
        addToDataPointCount(value.getDataPointCount());
    }

    /**
     * Unlike the batch path, this does not call newDataPointsReceived.
     */
    public void addSingleIncident() {
        incrementDataPointCount();
        noteDataIsPresent();
    }

    /**
     * Adds the whole batch to the count at once, so a batch of 3 counts the same as three single
     * incidents.
     */
    public void addBatchIncidents(long dataPointCount) {
        addToDataPointCount(dataPointCount);
        newDataPointsReceived();
        noteDataIsPresent();
    }

    public void noteWithoutIncident() {
        noteDataIsPresent();
    }

    public static IMetricDataValue aggregateByTime(IMetricDataValue one, IMetricDataValue two) {
        LongTimeslicedValue timeslicedOne = (LongTimeslicedValue) one;
        LongTimeslicedValue timeslicedTwo = (LongTimeslicedValue) two;

        if (timeslicedOne.dataIsAbsent() || timeslicedTwo.dataIsAbsent()) {
            return absentLong(timeslicedOne, timeslicedTwo);
        }

        // Counts 3 and 4 give a merged count of 7, which becomes value 7 with bounds 0 and 7,
        // spanning from one's start to two's stop.
        long dataPointCount = timeslicedOne.getDataPointCount() + timeslicedTwo.getDataPointCount();

        Math.min(timeslicedOne.getMinimum(), timeslicedTwo.getMinimum());
        Math.max(timeslicedOne.getMaximum(), timeslicedTwo.getMaximum());

        long value = dataPointCount;

        // the value is the count, bounded by 0 and the count
        return new LongTimeslicedValue(timeslicedOne.getType(), timeslicedOne.getStartTimestampInMillis(), timeslicedTwo.getStopTimestampInMillis(), null, dataPointCount,
                                       false, // absent
                                       value,
                                       0,
                                       dataPointCount);
    }
}
