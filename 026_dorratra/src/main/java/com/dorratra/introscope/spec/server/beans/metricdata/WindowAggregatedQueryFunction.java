/*
 * Keeps a sliding window of the most recent timesliced result sets and, on each handleData call,
 * merges every metric value inside that window into one MetricData per metric. Each incoming set
 * is appended, and the oldest sets are dropped until at most fWindowSize remain. A fresh
 * time-aggregating gatherer per metric is then fed every value in the window in arrival order and
 * harvested at the window's stop time. Only the window size is serialized, so a deserialized
 * instance starts with an empty window.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.stat.gatherer.GathererFactory;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class WindowAggregatedQueryFunction implements IConstructorExternalizable, IMetricQueryFunction {

    /**
     * Maximum number of result sets kept; with 0 each new set is dropped at once and handleData
     * returns an empty array.
     */
    private final int fWindowSize;
    /**
     * Oldest set first, newest last; the window's start and stop times are read from the two ends.
     */
    private final LinkedList<ITimeslicedResultSet> fDataList = new LinkedList<ITimeslicedResultSet>();

    public WindowAggregatedQueryFunction(int windowSize) {
        fWindowSize = windowSize;
    }

    public WindowAggregatedQueryFunction(ObjectInput in) throws IOException {
        fWindowSize = in.readInt();
    }


    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(fWindowSize);
    }

    /**
     * Example with a window of 3: when the fourth set arrives the first is removed, leaving sets
     * two to four.
     */
    private void updateDataList(ITimeslicedResultSet incomingData) {
        fDataList.add(incomingData);
        while (fDataList.size() > fWindowSize) {
            fDataList.removeFirst();
        }
    }

    private long getWindowStartTime() {
        // An empty window yields 0 for both bounds; computeAverage then builds no gatherers, so
        // the 0 is never used.
        if (fDataList.size() == 0) return 0;
        ITimeslicedResultSet resultSet = fDataList.getFirst();
        return resultSet.getStartTime();
    }

    private long getWindowStopTime() {
        if (fDataList.size() == 0) return 0;
        ITimeslicedResultSet resultSet = fDataList.getLast();
        return resultSet.getStopTime();
    }

    private MetricData[] computeAverage() {
        long startTime = getWindowStartTime();
        long stopTime = getWindowStopTime();

        // Gatherers are rebuilt on every call, so nothing accumulates between calls beyond what
        // the window still holds.
        HashMap<Metric, IGatherer> gatherers = new HashMap<Metric, IGatherer>();

        for (Iterator resultSets = fDataList.iterator(); resultSets.hasNext();) {
            ITimeslicedResultSet resultSet = (ITimeslicedResultSet) resultSets.next();
            for (Iterator metricDataSets = resultSet.iterator(); metricDataSets.hasNext();) {
                MetricData metricData = (MetricData) metricDataSets.next();
                IGatherer gatherer = (IGatherer) gatherers.get(metricData.getMetric());
                if (gatherer == null) {
                    // A metric gets its gatherer on its first value in the window, typed by that
                    // metric's attribute type and anchored at the window start.
                    gatherer = GathererFactory.newTimeAggregatingGathererByType(metricData.getMetric().getAttributeType(), startTime);
                    gatherers.put(metricData.getMetric(), gatherer);
                }
                try {
                    gatherer.acceptValueNonSync(metricData.getDataValue());
                } catch (IncompatibleTypesException e) {
                    throw new UnexpectedExceptionError(e);
                }
            }
        }

        ArrayList<MetricData> result = new ArrayList<MetricData>(gatherers.size());
        for (final Map.Entry<Metric, IGatherer> entry : gatherers.entrySet()) {
            IGatherer gatherer = entry.getValue();
            // Harvesting at the window stop time closes each metric's aggregate over the full
            // window span; output order follows HashMap iteration and is not fixed.
            result.add(new MetricData(entry.getKey(), Frequency.kDefaultSystemFrequency, gatherer.harvestAndReinitializeNonSync(stopTime)));
        }

        return result.toArray(new MetricData[result.size()]);
    }

    public MetricData[] handleData(ITimeslicedResultSet iRS) {
        updateDataList(iRS);
        return computeAverage();
    }


}
