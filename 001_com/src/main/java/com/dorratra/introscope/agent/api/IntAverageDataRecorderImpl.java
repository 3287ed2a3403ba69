/*
 * Records an int average: recordDataPoint forwards each value to the backing integer average
 * accumulator and skips values while the metric is shut off.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;

final class IntAverageDataRecorderImpl extends ADataRecorderImpl implements IntAverageDataRecorder
{
    IntAverageDataRecorderImpl(IIntegerAverageDataAccumulator backingAccumulator, MetricRecordingAdministrator metricRecordingAdministrator)
    {
        super(backingAccumulator, metricRecordingAdministrator);
    }

    private IIntegerAverageDataAccumulator getBackingIntegerAverageDataAccumulator()
    {
        return ((IIntegerAverageDataAccumulator)getBackingDataAccumulator());
    }

    /**
     * The shut-off check goes through the recording administrator on every call, so a change of
     * state applies from the next data point.
     */
    public void recordDataPoint(int value)
    {
        if (! isShutoff())  getBackingIntegerAverageDataAccumulator().IIntegerAggregatingDataAccumulator_recordDataPoint(value);
    }
}
