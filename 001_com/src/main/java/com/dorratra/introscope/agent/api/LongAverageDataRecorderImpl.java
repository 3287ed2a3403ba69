/*
 * Records a long average: recordDataPoint forwards each value to the backing long average
 * accumulator and skips values while the metric is shut off.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;

final class LongAverageDataRecorderImpl extends ADataRecorderImpl implements LongAverageDataRecorder
{


    LongAverageDataRecorderImpl(ILongAverageDataAccumulator backingAccumulator, MetricRecordingAdministrator metricRecordingAdministrator)
    {
        super(backingAccumulator, metricRecordingAdministrator);

    }
    private ILongAverageDataAccumulator getBackingLongAverageDataAccumulator()
    {
        return ((ILongAverageDataAccumulator)getBackingDataAccumulator());
    }

    public void recordDataPoint(long value)
    {
        // The shut-off state is consulted on every call, so a value recorded while the metric is
        // shut off is not kept.
        if (!isShutoff()) getBackingLongAverageDataAccumulator().ILongAggregatingDataAccumulator_recordDataPoint(value);
    }

}
