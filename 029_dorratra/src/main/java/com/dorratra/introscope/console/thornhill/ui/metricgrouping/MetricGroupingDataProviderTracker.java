/*
 * Fetches data for one metric grouping by sending asynchronous queries to the server, building on
 * AAsyncMetricDataDataProviderTracker. The static factory is the only way to get an instance and
 * returns a DummyDataProviderTracker when no grouping ID is given. For each query range,
 * executeQuery combines the grouping ID, the range and the agent lens into a
 * MetricGroupingDataQuery. It lets the base class configure it and sends it to the metric grouping
 * data manager, which is looked up through the message service. Results go to the base class's
 * async result set instead of being returned.
 */
package com.dorratra.introscope.console.thornhill.ui.metricgrouping;

import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricGroupingDataManager;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricGroupingDataQuery;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.ui.IPreferencesManager;
import com.dorratra.introscope.ui.dataviewer.AAsyncMetricDataDataProviderTracker;
import com.dorratra.introscope.ui.dataviewer.DummyDataProviderTracker;
import com.dorratra.introscope.ui.dataviewer.IDataProviderTracker;
import com.dorratra.introscope.ui.dataviewer.IDataProviderTrackerAdapter;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.wilyassert.Assertion;

public class MetricGroupingDataProviderTracker extends AAsyncMetricDataDataProviderTracker
{
	//	Instance variables
	//------------------------------------------------------------------------------------------
	private final ESEMetricGroupingID fMetricGroupingID;
	
	/**
	 * Passed into every query unchanged; the code here does not check it for null.
	 */
	private final IAgentNameSpecifierIgnoringDomain fAgentLens;
	

	/**
	 * Private, so the factory's null check on metricGroupingID cannot be bypassed.
	 */
	private MetricGroupingDataProviderTracker(final SessionToken sessionToken, EventPump eventPump, 
			IDataProviderTrackerAdapter adapter, final IConnectionManager connectionManager, IPreferencesManager prefsManager,
			final ESEMetricGroupingID metricGroupingID, final TopNFilter topNFilter, final IAgentNameSpecifierIgnoringDomain agentLens)
	{
		super(sessionToken, eventPump, adapter, connectionManager, prefsManager, topNFilter);
		fAgentLens = agentLens;
		fMetricGroupingID = metricGroupingID;
	}
	
	/**
	 * The return type is the interface, so callers treat the dummy and the real tracker alike.
	 */
	public static IDataProviderTracker getMetricGroupingDataProviderTracker(final SessionToken sessionToken, EventPump eventPump, 
			IDataProviderTrackerAdapter adapter, final IConnectionManager connectionManager,
			IPreferencesManager prefsManager, final ESEMetricGroupingID metricGroupingID, final TopNFilter topNFilter,
			final IAgentNameSpecifierIgnoringDomain agentLens)
	{
		Assertion.wilyAssert(metricGroupingID != null);
		// Checked again after the assertion, so a null ID still yields a dummy tracker and a debug
		// message.
		if (metricGroupingID == null)
		{
			WorkstationPlugin.getDefault().getModuleFeedback().debug(Messages.getString("MetricGroupingDataProviderTracker.NullMetricGroupingIdError_Log"));
			return new DummyDataProviderTracker();
		}
		else
		{
			return new MetricGroupingDataProviderTracker(sessionToken, eventPump, adapter, connectionManager, prefsManager, metricGroupingID, topNFilter, agentLens);
		}
	}
	
	/**
	 * Returns after submitting the query; data arrives later through getAsyncMetricDataResultSet.
	 */
	protected void executeQuery(final HistoricalQueryRange queryRange) throws ConnectionException, MetricQueryException, IllegalSessionException
	{
		try
		{
			final MetricGroupingDataQuery query = 
				new MetricGroupingDataQuery(
						fMetricGroupingID, 
						queryRange, 
						fAgentLens);
			// Applies the base class's query settings, such as the top-N filter given at
			// construction, before the query is sent.
			configureDataQuery(query);
			// The service is looked up again for every query rather than being cached.
			final IMetricGroupingDataManager metricGroupingDataManager = getMetricGroupingDataManager();
			metricGroupingDataManager.executeAsyncQuery(getSessionToken(), query, getAsyncMetricDataResultSet());
		}
		catch (ConstructNotFoundException e)
		{
			// A missing grouping becomes a MetricQueryException whose message includes the
			// grouping ID and the cause.
			throw new MetricQueryException(Messages.getString("MetricGroupingDataProviderTracker.MetricGroupingRetrieveError_Log", fMetricGroupingID, e));
		}
		
	}
	
	/**
	 * Resolves the server-side manager through the base class's post office; ConnectionException
	 * passes through to the caller.
	 */
	private final IMetricGroupingDataManager getMetricGroupingDataManager()
	throws ConnectionException
	{
		try
		{
			return MessageServiceFactory2.getService(getPostOffice(), IMetricGroupingDataManager.class);
		}
		catch (ServiceException e)
		{
			// Failure to resolve the service is treated as a programming error, not a recoverable
			// query failure.
			throw new UnexpectedExceptionError(e);
		}
	}

	
}
