/*
 * Tracks metric data for a single replaceable metric specifier on top of an asynchronous data
 * provider tracker. For each time range, executeQuery builds a MetricDataQuery from the current
 * specifier. The superclass then configures the query, and it is sent to the metric data manager
 * together with the tracker's async result set. setFullMetricSpecifier swaps the specifier between
 * stopping and restarting tracking.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.ui.IPreferencesManager;
import com.dorratra.introscope.ui.dataviewer.AAsyncMetricDataDataProviderTracker;
import com.dorratra.introscope.ui.dataviewer.IDataProviderTrackerAdapter;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.event.EventPump;

public class FullMetricSpecifierDataProviderTracker extends AAsyncMetricDataDataProviderTracker
{

	/** 
	 * version of c'tor without topn filter 
	 */
	public FullMetricSpecifierDataProviderTracker(
		SessionToken sessionToken,
		EventPump eventPump,
		IDataProviderTrackerAdapter delegatingAdapter,
		IConnectionManager connectionManager,
		IPreferencesManager userPreferencesManager,
		IMetricSpecifier fullMetricSpecifier)
	{
		// A null TopNFilter means no top-N filtering is applied by the superclass.
		this(sessionToken, eventPump, delegatingAdapter, connectionManager, userPreferencesManager, fullMetricSpecifier, 
			 (TopNFilter)null);
	}

	public FullMetricSpecifierDataProviderTracker(
		SessionToken sessionToken,
		EventPump eventPump,
		IDataProviderTrackerAdapter delegatingAdapter,
		IConnectionManager connectionManager,
		IPreferencesManager userPreferencesManager,
		IMetricSpecifier fullMetricSpecifier,
		TopNFilter topNFilter)
	{
		super(sessionToken, eventPump, delegatingAdapter, connectionManager, userPreferencesManager, topNFilter);
		fFullMetricSpecifier = fullMetricSpecifier;
	}
	
	/**
	 * This field is not final because setFullMetricSpecifier replaces it while the tracker is
	 * alive.
	 */
	private IMetricSpecifier fFullMetricSpecifier;
	
	protected void executeQuery(HistoricalQueryRange range)
		throws ConnectionException, MetricQueryException, IllegalSessionException
	{
		MetricDataQuery query = new MetricDataQuery(fFullMetricSpecifier, range);
		// The query is configured by the superclass before it is sent, so shared query settings
		// apply to every range.
		configureDataQuery(query);
		AsyncMetricDataResultSet asyncMetricDataResultSet = getAsyncMetricDataResultSet();
		// When there is no async result set, the query is built but never sent, and no data
		// arrives for this range.
		if (asyncMetricDataResultSet != null)
		{
			getMetricDataManager().executeAsyncQuery(getSessionToken(), query, asyncMetricDataResultSet);
		}
	}

	protected synchronized void setFullMetricSpecifier(IMetricSpecifier fullMetricSpecifier)
	{
		// Stopping before the swap and starting again after it means tracking resumes with the new
		// specifier. This method is synchronized, so two concurrent calls cannot interleave their
		// stop, swap and start steps.
		doStopTracking();
		fFullMetricSpecifier = fullMetricSpecifier;
		doStartTracking();
	}
}
