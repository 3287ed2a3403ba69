package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

/**
 * Common base for the recorder implementations. The metric name, reinitialization and shut-off
 * state all come from the backing accumulator's metric, so subclasses only add their record calls.
 */
abstract class ADataRecorderImpl implements DataRecorder
{
    ADataRecorderImpl(IDataAccumulator backingAccumulator,
                      MetricRecordingAdministrator metricRecordingAdministrator)
    {
        fBackingDataAccumulator = backingAccumulator;
        fMetricRecordingAdministrator = metricRecordingAdministrator;
    }


    /**
     * Retrieves the name of the metric being recorded
     */
    public final String getMetricName()
    {
        return getBackingDataAccumulator().IDataAccumulator_getMetric().getAttributeURL();
    }


    /**
     * Reinitializes the gatherer behind this data recorder.
     */
    public final void reinitialize()
    {
        getBackingDataAccumulator().IDataAccumulator_getGatherer().IGatherer_reinitialize();
    }

    /**
     * Determines whether the metric being recorded has been shut off.
     */
    public final boolean isShutoff()
    {
        // Shut-off state is held by the administrator and keyed by the metric, not stored in this
        // object. Record methods that check it skip recording while it is true.
        return (getMetricRecordingAdministrator().
                isMetricShutOff (getBackingDataAccumulator().IDataAccumulator_getMetric()));
    }

    /**
     * Directly sets the shut-off state of the metric being recorded.
     */
    public void setShutoffState(boolean isShutOff)
    {
        getMetricRecordingAdministrator().
                setShutOffState (getBackingDataAccumulator().IDataAccumulator_getMetric(), isShutOff);
    }

    /**
     * Provides external indication as to whether the metric that this data recorder records is known to be removed
     */
    public boolean isRemoved()
    {
        // A recorder without a backing accumulator reports false instead of failing.
        if (getBackingDataAccumulator() != null)  return fBackingDataAccumulator.isRemoved();
        else                                      return false;
    }



    private final MetricRecordingAdministrator getMetricRecordingAdministrator()
    {
        return (fMetricRecordingAdministrator);
    }

    protected final IDataAccumulator getBackingDataAccumulator()
    {
        return (fBackingDataAccumulator);
    }

    final ATimeslicedValue[] debug_retrieveCurrentValues()
    {
        // Harvests using the current wall-clock time in milliseconds.
        return (getBackingDataAccumulator().IDataAccumulator_getGatherer().IGatherer_harvestAndReset(System.currentTimeMillis()));
    }

    private final IDataAccumulator fBackingDataAccumulator;
    private final MetricRecordingAdministrator fMetricRecordingAdministrator;
}
