/*
 * Runs a metric path query on a background task submitted through the helper, keeping at most one
 * live result notification at a time. Each start closes the previous notification under
 * fQueryLock, wraps the caller's notifier in a new MetricPathNotification and submits the query
 * with the bounds -1L and Long.MAX_VALUE. stopQueryExecution closes whichever notification is
 * current. Query failures and an interrupted submit are only logged at debug level, so callers
 * receive no error signal.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.metricdata;

import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.server.api.IMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricTreeNotification;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPathNotification;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Executor of Metric Path Queries to perform lookup of metric paths
 */
public class MetricPathQueryExecutor
{
	private final TypeViewerHelper fHelper;
	private final IModuleFeedbackChannel fLog;

	/**
	 * Guards fResults so that closing the old notification and installing the new one happen as
	 * one step; closeCurrentQuery takes the same lock again, which Java monitors allow.
	 */
	private final Object fQueryLock = new Object();
	private MetricPathNotification fResults;
	
	/**
	 * @param helper	collection of utility classes
	 */
	public MetricPathQueryExecutor(TypeViewerHelper helper)
	{
		fHelper = helper;
		fLog = fHelper.getFeedback();
	}
	
	/**
	 * Start Query executing
	 * 
	 * @param query				query to be executed
	 * @param notifier			notifier to receive result
	 */
	public void startQueryExecution(final IMetricPrefixSpecifier query, final IMetricTreeNotification notifier)
	{
		Runnable queryRunnable = new Runnable()
		{
			public void run()
			{
				try
				{
					synchronized(fQueryLock)
					{
						// Closing first stops an earlier query's results from reaching its
						// notifier before the replacement is registered.
						closeCurrentQuery();
						fResults = new MetricPathNotification(fHelper.getMainPostOffice(), notifier);
						// fResults is assigned before this call, so a later stop can close it; if
						// the call throws, fResults still holds the new notification.
						fHelper.getMetricPathManager().executeAsyncQuery(fHelper.getSessionToken(), query, -1L, Long.MAX_VALUE, fResults);
					}
				}
				catch (ConnectionException e)
				{
					fLog.debug(Messages.getString("LocMap.MetricPathQueryExecutor.ConnectionError"), e);
				}
				catch (IllegalSessionException e)
				{
					fLog.debug(Messages.getString("LocMap.MetricPathQueryExecutor.IllegalSessionError"), e);
				}
				catch (EndpointNotFoundException e)
				{
					fLog.debug("Error in executing metric path query, cannot find endpoint", e);
				}
				catch (MetricQueryException e)
				{
					fLog.debug("Error in executing metric path query", e);
				}
			}
		};
		
		try
		{
			fHelper.executeAsync(queryRunnable);
		}
		catch(InterruptedException ie)
		{
			// Only the interruption is logged; the query is not retried.
			fLog.debug(Messages.getString("LocMap.MetricPathQueryExecutor.QueryInterrupted"));			
		}		
	}

	/**
	 * Tell executor to stop any current query
	 */
	private void closeCurrentQuery()
	{
		synchronized(fQueryLock)
		{
			// Null when no query has started or after a stop, so repeated stops do nothing.
			if (fResults != null)
			{
				fResults.close();
				fResults = null;
			}
		}
	}

	/**
	 * Stop executing any current query
	 */
	public void stopQueryExecution()
	{
		// Runs on the caller's thread, while starting is queued through the helper.
		closeCurrentQuery();
	}
}
