package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.util.Range;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.InvalidEventMarkerException;

/**
 * The journaled data model has two commonly referred to times - the <b>latest quantum</b> in the model, and the
 * <b>current quantum</b> provided for display.  The two are not always the same.  The latest quantum can go beyond
 * the current quantum, for example, if a filter needs to catch up to the end of a data set.  However, filters and
 * viewers may need to retrieve larger blocks of historical data than one quantum's worth of data at a time, and so need
 * to be able to handle values beyond the model's <b>current quantum</b> time.
 */
public interface IJournaledSubscriptionSetDataModel
{
    /**
     * Listeners receive the events described by IJournaledSubscriptionSetDataModelEventListener.
     */
    public void IJournaledSubscriptionSetDataModel_addEventListener(IJournaledSubscriptionSetDataModelEventListener listener);

    public void IJournaledSubscriptionSetDataModel_removeEventListener(IJournaledSubscriptionSetDataModelEventListener listener);

    /**
     * Every method here that takes a marker may throw InvalidEventMarkerException if the marker is
     * not valid for this model. The per-index methods take positions within this set.
     */
    public int IJournaledSubscriptionSetDataModel_getSubscriptionCount(EventMarker marker) throws InvalidEventMarkerException;

    /**
     * The default value is used when there is no data; the empty models return a range from
     * defaultValue to defaultValue.
     */
    public Range IJournaledSubscriptionSetDataModel_getValueRange(EventMarker marker, double defaultValue) throws InvalidEventMarkerException;

    /**
     * The default value is used the same way as in getValueRange. The empty models return
     * defaultValue at both ends.
     */
    public Range IJournaledSubscriptionSetDataModel_getMinRange(EventMarker marker, double defaultValue) throws InvalidEventMarkerException;

    /**
     * The default value is used the same way as in getValueRange. The empty models return
     * defaultValue at both ends.
     */
    public Range IJournaledSubscriptionSetDataModel_getMaxRange(EventMarker marker, double defaultValue) throws InvalidEventMarkerException;

    public Metric IJournaledSubscriptionSetDataModel_getMetricForSubscription(EventMarker marker, int index)
        throws InvalidEventMarkerException;

    /**
     * This method returns the frequency of the subscription at the given index.
     *
     * @param marker    The event marker to use with the model
     * @param index     The index of the subscription to return the frequency for
     * @return          The frequency (or <code>null</code> if no data exists for
     *                  that subscription).
     * @exception InvalidEventMarkerException
     *                  Thrown if the event marker is invalid for this model
     */
    public Frequency IJournaledSubscriptionSetDataModel_getFrequencyForSubscription(EventMarker marker, int index)
        throws InvalidEventMarkerException;

    /**
     * This method returns true if the subscription at the given index has any
     * values
     *
     * @param marker    The event marker to use with the model
     * @param index     The index of the subscription in question
     * @return          true if the subscription has any values
     * @exception InvalidEventMarkerException
     *                  Thrown if the event marker is invalid for this model
     */
    public boolean IJournaledSubscriptionSetDataModel_hasData(EventMarker marker, int index)
        throws InvalidEventMarkerException;

    /**
     * This method returns the number of values for a given subscription
     *
     * @param marker    The event marker to use with the model
     * @param index     The index of the subscription in question
     * @return          The number of values for the subscription
     * @exception InvalidEventMarkerException
     *                  Thrown if the event marker is invalid for this model
     */
    public int IJournaledSubscriptionSetDataModel_getValueCount(EventMarker marker, int index)
        throws InvalidEventMarkerException;

    /**
     * This method returns the number of "holes" for a given subscription
     *
     * @param marker    The event marker to use with the model
     * @param index     The index of the subscription in question
     * @return          The number of hole values for the subscription
     * @exception InvalidEventMarkerException
     *                  Thrown if the event marker is invalid for this model
     */
    public int IJournaledSubscriptionSetDataModel_getHoleValueCount(EventMarker marker, int index)
        throws InvalidEventMarkerException;

    /**
     * This is the range for a single subscription. The empty models return defaultValue at both
     * ends.
     */
    public Range IJournaledSubscriptionSetDataModel_getValueRange(EventMarker marker, int index, double defaultValue)
        throws InvalidEventMarkerException;

    /**
     * This method returns the earliest quantum for a given subscription
     * returns a negative number if there are no values for the subscription
     *
     * @param marker    The event marker to use with the model
     * @param index     The index of the subscription in question
     * @return          The first quantum that the subscription has data for
     *                  returns -1 if the subscription has no data.
     * @exception InvalidEventMarkerException
     *              Thrown if the event marker is invalid for this model
     */
    public long IJournaledSubscriptionSetDataModel_getEarliestQuantumForSubscription(EventMarker marker, int index)
        throws InvalidEventMarkerException;

    /**
     * This method returns the latest quantum for a given subscription
     *
     * @param marker    The event marker to use with the model
     * @param index     The index of the subscription in question
     * @return          The last quantum that the subscription has data for
     * @exception InvalidEventMarkerException
     *              Thrown if the event marker is invalid for this model
     */
    public long IJournaledSubscriptionSetDataModel_getLatestQuantumForSubscription(EventMarker marker, int index)
        throws InvalidEventMarkerException;

    /**
     * This method returns all timestamps for the subscription with the given index, even those
     * for values that are currently hidden
     *
     * @param marker    The event marker to use with the model
     * @param index     The index of the subscription in question
     * @exception InvalidEventMarkerException
     *              Thrown if the event marker is invalid for this model
     */
    public double[] IJournaledSubscriptionSetDataModel_getAllTimestampsAsDoubles(EventMarker marker, int index)
        throws InvalidEventMarkerException;

    /**
     * The empty models return zero-length arrays from these methods, not null.
     */
    public double[] IJournaledSubscriptionSetDataModel_getAllValuesAsDoubles(EventMarker marker, int index, double defaultVal)
        throws InvalidEventMarkerException;

    public double[] IJournaledSubscriptionSetDataModel_getAllMinsAsDoubles(EventMarker marker, int index, double defaultVal)
        throws InvalidEventMarkerException;

    public double[] IJournaledSubscriptionSetDataModel_getAllMaxesAsDoubles(EventMarker marker, int index, double defaultVal)
        throws InvalidEventMarkerException;

    /**
     * The empty models return a zero-length array, not null.
     */
    public IMetricDataValue[] IJournaledSubscriptionSetDataModel_getAllValuesForSubscription(EventMarker marker, int index)
        throws InvalidEventMarkerException;

    /**
     * Callers should allow a null result; the empty models return null.
     */
    public IMetricDataValue IJournaledSubscriptionSetDataModel_getQuantumValueForSubscription(EventMarker marker, int index, long quantum)
        throws InvalidEventMarkerException;

    /** Returns the past latest quantum in the model. Note: The actual latest quantum is one more than this number,
     *  because although no data points exist for that quantum,
     *  those data points might already partially exist. */
    public long IJournaledSubscriptionSetDataModel_getLatestQuantum(EventMarker marker) throws InvalidEventMarkerException;
    
    /**
     * Returns the latest timestamp in seconds
     * 
     * @param marker The event marker
     * @return The timestamp
     * @throws InvalidEventMarkerException
     */
    public long IJournaledSubscriptionSetDataModel_getLatestTimestampInSeconds(EventMarker marker) throws InvalidEventMarkerException;

    /**
     * Returns the earliest time stamp in seconds 
     * 
     * @param marker The event marker
     * @return The timestamp, or Long.MIN_VALUE if no data
     * @throws InvalidEventMarkerException
     */
	long IJournaledSubscriptionSetDataModel_getEarliestTimestampInSeconds(EventMarker marker)
			throws InvalidEventMarkerException;

}
