/*
 * Records a delta counter: each recordDelta adds its value to the backing cumulative counter
 * accumulator, unless the metric is currently shut off.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.ICumulativeCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IDataAccumulator;

public class DeltaCounterDataRecorderImpl extends ADataRecorderImpl implements DeltaCounterDataRecorder
{


    DeltaCounterDataRecorderImpl(IDataAccumulator backingAccumulator, MetricRecordingAdministrator metricRecordingAdministrator)
    {
        super(backingAccumulator, metricRecordingAdministrator);
    }

    /**
     * Precondition: the accumulator given to the constructor must be an
     * ICumulativeCounterDataAccumulator, as DeltaCounterDataRecorderCreator supplies; otherwise
     * this cast throws ClassCastException.
     */
    private ICumulativeCounterDataAccumulator getBackingDeltaCounterDataAccumulator()
    {
        return ((ICumulativeCounterDataAccumulator)getBackingDataAccumulator());
    }

    public void recordDelta(long delta)
    {
        if (! isShutoff())
        {
            getBackingDeltaCounterDataAccumulator().ILongCounterDataAccumulator_addOnlyDelta(delta);
        }
    }


}
