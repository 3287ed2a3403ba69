/*
 * Records an int fluctuating counter: recordCurrentValue sets the counter value directly, while
 * add and subtract pass a relative change, all on the backing integer fluctuating counter
 * accumulator.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;

final class IntCounterDataRecorderImpl extends ADataRecorderImpl implements IntCounterDataRecorder
{


    IntCounterDataRecorderImpl(IIntegerFluctuatingCounterDataAccumulator backingAccumulator, MetricRecordingAdministrator metricRecordingAdministrator)
    {
        super(backingAccumulator, metricRecordingAdministrator);
    }

    /**
     * The cast always holds, because the constructor's parameter type only admits an
     * IIntegerFluctuatingCounterDataAccumulator.
     */
    private IIntegerFluctuatingCounterDataAccumulator  getBackingIntegerFluctuatingCounterDataAccumulator()
    {
        return ((IIntegerFluctuatingCounterDataAccumulator)getBackingDataAccumulator());
    }

    /**
     * Passes the value to the accumulator's setValue, while add and subtract pass relative
     * changes.
     */
    public void recordCurrentValue(int value)
    {
        getBackingIntegerFluctuatingCounterDataAccumulator ().IIntegerCounterDataAccumulator_setValue(value);
    }

    public void add(int delta)
    {
        getBackingIntegerFluctuatingCounterDataAccumulator ().IIntegerFluctuatingCounterDataAccumulator_add(delta);
    }

    public void subtract(int delta)
    {
        getBackingIntegerFluctuatingCounterDataAccumulator ().IIntegerFluctuatingCounterDataAccumulator_subtract(delta);
    }

}
