/*
 * Provides an IDataProviderTracker that does nothing. Its tracking, listener and frequency calls
 * return at once and keep no state. Its getters give fixed answers: the default system frequency,
 * no threshold value, and a historical-query force-disable of true. A caller that honours that
 * flag has no reason to call executeHistoricalQuery, which is treated as an error.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.wilyassert.Assertion;

public class DummyDataProviderTracker implements IDataProviderTracker
{
	public void IDataProviderTracker_startTracking( final ISubscriptionSetMonitor model )
	{
	}
	
	public void IDataProviderTracker_stopTracking()
	{
	}

	/**
	 * @see IDataProviderTracker
	 */
	public void IDataProviderTracker_addListener( final IDataProviderTrackerListener listener )
	{
	}
	
	/**
	 * @see IDataProviderTracker
	 */
	public void IDataProviderTracker_removeListener( final IDataProviderTrackerListener listener )
	{
	}
	
	public void noticeFrequencyChanged(Frequency newFrequency)
	{
	}

	public AsyncMetricDataResultSet executeHistoricalQuery(
			HistoricalQueryRange range,
			AMetricDataNotification callback) 
	throws IllegalSessionException, ConnectionException, MetricQueryException 
	{
		// Reaching here counts as a programming error; it is reported through the assertion helper
		// and then thrown, so callers still receive a MetricQueryException if the assertion does
		// not stop execution.
		Assertion.wilyFail();
		throw new MetricQueryException( "This is an invalid DataProviderTracker" );
	}

	public Frequency IDataProviderTracker_getHistoricalFrequency() {
		return Frequency.kDefaultSystemFrequency;
	}
	
	public ThresholdValue IDataProviderTracker_getThresholdValue()
	{
		// Callers get null here and must treat it as no threshold being set.
		return null;
	}
	
	public boolean IDataProviderTracker_getHistoricalQueryForceDisable()
	{
		return true;
	}
	
	public void setSingleTimesliceDataViewer( boolean singleTimesliceDataViewer )
	{
		return;
	}
}
