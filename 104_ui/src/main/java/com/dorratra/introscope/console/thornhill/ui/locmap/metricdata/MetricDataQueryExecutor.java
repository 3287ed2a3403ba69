/*
 * Submits metric data queries to run asynchronously through the helper and keeps at most one live
 * result set. Each started query first closes the previous result set, then creates a new one tied
 * to the given notifier and passes it to the metric data manager. stopQueryExecution closes the
 * current result set. Connection, session and interruption errors are only logged at debug level.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.metricdata;

import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class MetricDataQueryExecutor {
	private TypeViewerHelper fHelper;
	private IModuleFeedbackChannel fLog;
	/**
	 * The result set of the most recent query, or null when none is running; it is read and
	 * replaced only while holding fQueryLock.
	 */
	private AsyncMetricDataResultSet fResults;
	/**
	 * Guards fResults, so a stop that overlaps a start cannot leave an old result set open
	 * alongside the new one.
	 */
	private Object fQueryLock = new Object();
	
	public MetricDataQueryExecutor(TypeViewerHelper helper) {
		fHelper = helper;
		fLog = fHelper.getFeedback();
	}
	
	public void startQueryExecution(final MetricDataQuery query, final AMetricDataNotification dataNotifier) {
		Runnable queryRunnable = new Runnable() {
			
			@Override
			public void run() {
				try {
					synchronized (fQueryLock) {
						// Closing first ensures the previous notifier's result set is shut before
						// fResults points at the new one.
						closeCurrentQuery();
						fResults = new AsyncMetricDataResultSet(fHelper.getMainPostOffice(), dataNotifier);
						// The manager delivers results into fResults, which forwards them to
						// dataNotifier.
						fHelper.getMetricDataManager().executeAsyncQuery(fHelper.getSessionToken(), query, fResults);
					}
				} catch (ConnectionException e) {
					fLog.debug(Messages.getString("LocMap.MetricDataQueryExecutor.ConnectionError"), e);
				}
				
				catch(IllegalSessionException e) {
					fLog.debug(Messages.getString("LocMap.MetricDataQueryExecutor.IllegalSessionError"), e);
				}
			}
		};
		
		try {
			// An InterruptedException from handing over the task is logged at debug level and not
			// rethrown.
			fHelper.executeAsync(queryRunnable);
		} catch (InterruptedException e) {
			fLog.debug(Messages.getString("LocMap.MetricDataQueryExecutor.QueryInterrupted"));
		}
	}
	
	private void closeCurrentQuery() {
		// When called from the query task, the lock is already held; Java monitors are reentrant,
		// so taking it again does not block.
		synchronized (fQueryLock) {
			if (fResults != null) {
				fResults.close();
				fResults = null;
			}
			
		}
	}
	
	public void stopQueryExecution() {
		closeCurrentQuery();
	}
	
}
