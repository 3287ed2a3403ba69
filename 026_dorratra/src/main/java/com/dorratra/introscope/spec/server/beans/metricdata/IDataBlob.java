/*
 * Declares an externalizable holder of metric data values. Its values can be walked with an
 * iterator, expanded to arrays or lists, trimmed, or limited to a start and stop timestamp window.
 * It also reports its size and bounds and accepts a memory tracker.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.util.io.IConstructorExternalizable;

import java.util.List;

public interface IDataBlob extends IConstructorExternalizable {

    void iterateMetricData(IMetricDataIterator iter);

    IMetricDataValue[] inflate();

    List<IMetricDataValue> getMetricDataValues();

    void iterateMetricData(IMetricDataIterator iter, long startTimestamp, long stopTimestamp);

    void trim(long startTimestamp, long stopTimestamp);

    IMetricDataValue[] inflate(long startTimestampInMillis, long stopTimestampInMillis);

    List<IMetricDataValue> getMetricDataValues(long startTimestampInMillis, long stopTimestampInMillis);

    long getStartTimestampInMillis();

    long getStopTimestampInMillis();

    boolean hasData();

    /**
     * @return The number of MetricDataValues in the blob.
     */
    int size();

    void registerMemoryTracker(IMemoryTracker memoryTracker);

    void markMemoryReleased();

    /**
     * Nested callback that is given an int amount of memory added.
     */
    public interface IMemoryTracker {
        void add(int memoryAdded);
    }
}
