package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;

/**
 * Records an int rate: recordIncident counts one incident and recordMultipleIncidents counts a
 * batch, both on the backing integer rate accumulator. Nothing is counted while the metric is shut
 * off.
 */
final class IntRateDataRecorderImpl extends ADataRecorderImpl implements IntRateDataRecorder
{


    IntRateDataRecorderImpl(IIntegerRateDataAccumulator backingAccumulator, MetricRecordingAdministrator metricRecordingAdministrator)
    {
        super(backingAccumulator, metricRecordingAdministrator);
    }


    private IIntegerRateDataAccumulator  getIntegerRateDataAccumulator()
    {
        return ((IIntegerRateDataAccumulator)getBackingDataAccumulator());
    }


    public void recordIncident()
    {
        if (!isShutoff()) getIntegerRateDataAccumulator().IIntegerRateDataAccumulator_addSingleIncident();
    }


    /**
     * The count is validated before the shut-off check, so a bad count throws even when the metric
     * is shut off. Example: 0 or -3 throws IllegalValueException, while 4 adds a batch of four.
     */
    public void recordMultipleIncidents(int incidentCount) throws IllegalValueException
    {
        if (0 >= incidentCount)  throw(new IllegalValueException(KNumberOfIncidentMustBePositiveMessage));
        if (!isShutoff()) getIntegerRateDataAccumulator().IIntegerRateDataAccumulator_addBatchIncidents(incidentCount);
    }

    private final static String KNumberOfIncidentMustBePositiveMessage = "Number of incidents must be positive";
}
