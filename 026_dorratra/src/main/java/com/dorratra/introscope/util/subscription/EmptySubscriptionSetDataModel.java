/*
 * Plays the same empty role as EmptyJournaledSubscriptionSetDataModel, but for
 * ISubscriptionSetDataModel, whose methods take no event marker. Listeners are ignored and the
 * subscription count is zero. Ranges collapse onto the caller's default, the latest quantum and
 * latest timestamp are zero, and the earliest timestamp is Long.MIN_VALUE. Each per-subscription
 * query calls Assertion.unimplemented() before returning a placeholder, because no index is valid
 * when the count is zero. Many methods declare InvalidEventMarkerException, but none of them
 * throws it.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.Range;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.wilyassert.Assertion;

/**
 * An empty data model.
 */
public class EmptySubscriptionSetDataModel implements ISubscriptionSetDataModel
{
    /**
     * The listener is discarded, so the model never fires events to it.
     */
    @Override
    public void ISubscriptionSetDataModel_addListener(ISubscriptionSetDataModelListener listener)
    {
        // do nothing
    }

    @Override
    public void ISubscriptionSetDataModel_removeListener(ISubscriptionSetDataModelListener listener)
    {
        // do nothing
    }

    @Override
    public int ISubscriptionSetDataModel_getSubscriptionCount() throws InvalidEventMarkerException
    {
        // Zero means that a loop over the count, such as updateAllSubscriptions in
        // HoleValueSubscriptionSetFilter when given this model, makes no per-index calls.
        return 0;
    }

    @Override
    public Range ISubscriptionSetDataModel_getValueRange(double defaultValue) throws InvalidEventMarkerException
    {
        // Collapsed range: a default of 5.0 gives a range from 5.0 to 5.0, and the min and max
        // ranges below do the same.
        return new Range(defaultValue, defaultValue);
    }

    @Override
    public Range ISubscriptionSetDataModel_getMinRange(double defaultValue) throws InvalidEventMarkerException
    {
        return new Range(defaultValue, defaultValue);
    }

    @Override
    public Range ISubscriptionSetDataModel_getMaxRange(double defaultValue) throws InvalidEventMarkerException
    {
        return new Range(defaultValue, defaultValue);
    }

    /**
     * No index is valid with a count of zero, so reaching this is treated as unimplemented; the
     * null after it is only a placeholder.
     */
    @Override
    public Metric ISubscriptionSetDataModel_getMetricForSubscription(int i) throws InvalidEventMarkerException
    {
        // shouldn't be used
        Assertion.unimplemented();

        return null;
    }

    @Override
    public Frequency ISubscriptionSetDataModel_getFrequencyForSubscription(int i) throws InvalidEventMarkerException
    {
        // shouldn't be used
        Assertion.unimplemented();

        return null;
    }

    @Override
    public boolean ISubscriptionSetDataModel_hasData(int i) throws InvalidEventMarkerException
    {
        // shouldn't be used
        Assertion.unimplemented();

        return false;
    }

    @Override
    public int ISubscriptionSetDataModel_getValueCount(int i) throws InvalidEventMarkerException
    {
        // shouldn't be used
        Assertion.unimplemented();

        return 0;
    }

    @Override
    public int ISubscriptionSetDataModel_getHoleValueCount(int i) throws InvalidEventMarkerException
    {
        // shouldn't be used
        Assertion.unimplemented();

        return 0;
    }

    @Override
    public Range ISubscriptionSetDataModel_getValueRange(int i, double defaultValue) throws InvalidEventMarkerException
    {
        // shouldn't be used
        Assertion.unimplemented();

        return new Range(defaultValue, defaultValue);
    }

    @Override
    public long ISubscriptionSetDataModel_getEarliestQuantumForSubscription(int i) throws InvalidEventMarkerException
    {
        // shouldn't be used
        Assertion.unimplemented();

        // Returns -1 after the assertion, the same no-data value the journaled interface documents
        // for this query.
        return -1;
    }

    @Override
    public long ISubscriptionSetDataModel_getLatestQuantumForSubscription(int i) throws InvalidEventMarkerException
    {
        // shouldn't be used
        Assertion.unimplemented();

        return 0;
    }

    @Override
    public double[] ISubscriptionSetDataModel_getAllTimestampsAsDoubles(int i) throws InvalidEventMarkerException
    {
        // shouldn't be used
        Assertion.unimplemented();

        return new double[] {};
    }

    @Override
    public double[] ISubscriptionSetDataModel_getAllValuesAsDoubles(int i, double defaultVal)
        throws InvalidEventMarkerException
    {
        // shouldn't be used
        Assertion.unimplemented();

        return new double[] {};
    }

    @Override
    public double[] ISubscriptionSetDataModel_getAllMinsAsDoubles(int i, double defaultValue)
        throws InvalidEventMarkerException
    {
        // shouldn't be used
        Assertion.unimplemented();

        return new double[] {};
    }

    @Override
    public double[] ISubscriptionSetDataModel_getAllMaxesAsDoubles(int i, double defaultValue)
        throws InvalidEventMarkerException
    {
        // shouldn't be used
        Assertion.unimplemented();

        return new double[] {};
    }

    @Override
    public IMetricDataValue[] ISubscriptionSetDataModel_getAllValuesForSubscription(int i) throws InvalidEventMarkerException
    {
        // shouldn't be used
        Assertion.unimplemented();

        // Same empty ATimeslicedValue[] placeholder as the journaled empty model, typed as
        // IMetricDataValue[].
        return new ATimeslicedValue[] {};
    }

    @Override
    public IMetricDataValue ISubscriptionSetDataModel_getQuantumValueForSubscription(int i, long quantum)
        throws InvalidEventMarkerException
    {
        // shouldn't be used
        Assertion.unimplemented();

        return null;
    }

    @Override
    public long ISubscriptionSetDataModel_getLatestQuantum() throws InvalidEventMarkerException
    {
        return 0L;
    }

    @Override
    public long ISubscriptionSetDataModel_getLatestTimestampInSeconds() throws InvalidEventMarkerException
    {
        // The latest timestamp is 0 while the earliest below is Long.MIN_VALUE, so earliest never
        // exceeds latest.
        return 0;
    }

	@Override
	public long ISubscriptionSetDataModel_getEarliestTimestampInSeconds() {
		// Unlike the other queries, this one declares no InvalidEventMarkerException, which an
		// override may omit; Long.MIN_VALUE marks the absence of data.
		return Long.MIN_VALUE;
	}

}
