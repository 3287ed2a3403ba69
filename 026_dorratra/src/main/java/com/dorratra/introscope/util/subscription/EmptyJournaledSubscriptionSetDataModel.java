/*
 * Stands in as an IJournaledSubscriptionSetDataModel that holds no subscriptions and no data.
 * Listener registration is ignored, so no event is ever delivered, and every event marker argument
 * is ignored as well. Set-wide queries return fixed "nothing here" values: a count of zero, ranges
 * collapsed onto the caller's default, a latest quantum and latest timestamp of zero, and an
 * earliest timestamp of Long.MIN_VALUE. With a count of zero no index is valid, so
 * per-subscription queries call Assertion.unimplemented() first and return placeholder values only
 * if that call returns.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.Range;
import com.dorratra.util.event.EventMarker;
import com.dorratra.wilyassert.Assertion;

/**
 * An empty data model.
 */
public class EmptyJournaledSubscriptionSetDataModel
    implements IJournaledSubscriptionSetDataModel
{
    /**
     * Nothing is stored, so the listener never receives an event and never needs to be removed.
     */
    @Override
    public void IJournaledSubscriptionSetDataModel_addEventListener(
            IJournaledSubscriptionSetDataModelEventListener listener)
    {
        // do nothing
    }

    /**
     * Removing a listener that was never kept has no effect, so add and remove calls need not be
     * paired.
     */
    @Override
    public void IJournaledSubscriptionSetDataModel_removeEventListener(
            IJournaledSubscriptionSetDataModelEventListener listener)
    {
        // do nothing
    }

    @Override
    public int IJournaledSubscriptionSetDataModel_getSubscriptionCount(EventMarker eventMarker)
    {
        // With zero subscriptions, a caller looping over indices 0 to count minus one runs no
        // iterations and so never reaches the per-subscription methods below.
        return 0;
    }

    @Override
    public Range IJournaledSubscriptionSetDataModel_getValueRange(EventMarker eventMarker, double defaultVal)
    {
        // Both ends equal the caller's default, so a default of 0.0 yields a zero-width range from
        // 0.0 to 0.0; the min and max ranges below follow the same rule.
        return new Range(defaultVal, defaultVal);
    }

    @Override
    public Range IJournaledSubscriptionSetDataModel_getMinRange(EventMarker eventMarker, double defaultVal)
    {
        return new Range(defaultVal, defaultVal);
    }

    @Override
    public Range IJournaledSubscriptionSetDataModel_getMaxRange(EventMarker eventMarker, double defaultVal)
    {
        return new Range(defaultVal, defaultVal);
    }

    /**
     * Any index passed here is out of range because the count is zero; the placeholder return only
     * matters if Assertion.unimplemented() returns instead of failing.
     */
    @Override
    public Metric IJournaledSubscriptionSetDataModel_getMetricForSubscription(EventMarker eventMarker, int i)
    {
        // shouldn't be used
        Assertion.unimplemented();

        return null;
    }

    @Override
    public Frequency IJournaledSubscriptionSetDataModel_getFrequencyForSubscription(EventMarker eventMarker, int i)
    {
        // shouldn't be used
        Assertion.unimplemented();

        return null;
    }

    @Override
    public boolean IJournaledSubscriptionSetDataModel_hasData(EventMarker eventMarker, int i)
    {
        // shouldn't be used
        Assertion.unimplemented();

        return false;
    }

    @Override
    public int IJournaledSubscriptionSetDataModel_getValueCount(EventMarker eventMarker, int i)
    {
        // shouldn't be used
        Assertion.unimplemented();

        return 0;
    }

    @Override
    public int IJournaledSubscriptionSetDataModel_getHoleValueCount(EventMarker eventMarker, int i)
    {
        // shouldn't be used
        Assertion.unimplemented();

        return 0;
    }

    @Override
    public Range IJournaledSubscriptionSetDataModel_getValueRange(EventMarker eventMarker, int i, double defaultValue)
    {
        // shouldn't be used
        Assertion.unimplemented();

        return new Range(defaultValue, defaultValue);
    }

    @Override
    public long IJournaledSubscriptionSetDataModel_getEarliestQuantumForSubscription(EventMarker eventMarker, int i)
    {
        // shouldn't be used
        Assertion.unimplemented();

        // -1 matches the interface's documented result for a subscription with no data.
        return -1;
    }

    @Override
    public long IJournaledSubscriptionSetDataModel_getLatestQuantumForSubscription(EventMarker eventMarker, int i)
    {
        // shouldn't be used
        Assertion.unimplemented();

        return 0;
    }

    @Override
    public double[] IJournaledSubscriptionSetDataModel_getAllTimestampsAsDoubles(EventMarker eventMarker, int i)
    {
        // shouldn't be used
        Assertion.unimplemented();

        return new double[]{};
    }

    @Override
    public double[] IJournaledSubscriptionSetDataModel_getAllValuesAsDoubles(
        EventMarker eventMarker, int i, double defaultVal)
    {
        // shouldn't be used
        Assertion.unimplemented();

        return new double[]{};
    }

    @Override
    public double[] IJournaledSubscriptionSetDataModel_getAllMinsAsDoubles(
        EventMarker eventMarker, int i, double defaultVal)
    {
        // shouldn't be used
        Assertion.unimplemented();

        return new double[]{};
    }

    @Override
    public double[] IJournaledSubscriptionSetDataModel_getAllMaxesAsDoubles(
        EventMarker eventMarker, int i, double defaultVal)
    {
        // shouldn't be used
        Assertion.unimplemented();

        return new double[]{};
    }

    @Override
    public IMetricDataValue[] IJournaledSubscriptionSetDataModel_getAllValuesForSubscription(EventMarker eventMarker, int i)
    {
        // shouldn't be used
        Assertion.unimplemented();

        // The empty array's runtime type is ATimeslicedValue[], returned through the
        // IMetricDataValue[] signature by array covariance.
        return new ATimeslicedValue[]{};
    }

    @Override
    public IMetricDataValue IJournaledSubscriptionSetDataModel_getQuantumValueForSubscription(
        EventMarker eventMarker, int i, long quantum)
    {
        // shouldn't be used
        Assertion.unimplemented();

        return null;
    }

    @Override
    public long IJournaledSubscriptionSetDataModel_getLatestQuantum(EventMarker eventMarker)
    {
        // Reports quantum 0, consistent with the latest timestamp of 0 below.
        return 0L;
    }
    
    @Override
    public long IJournaledSubscriptionSetDataModel_getLatestTimestampInSeconds(EventMarker marker) {
       return 0;
    }

	@Override
	public long IJournaledSubscriptionSetDataModel_getEarliestTimestampInSeconds(EventMarker eventMarker) {
		 // Long.MIN_VALUE is the interface's documented result when there is no data.
		 return Long.MIN_VALUE;
	}

}
