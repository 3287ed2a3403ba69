/*
 * Runs metric data queries and metric-tree queries off the caller's thread by passing runnables to
 * TypeViewerHelper.executeAsync. It tracks at most one live result set, guarded by fLock, and one
 * live path notification, guarded by the object's own monitor. Starting a new query or a new
 * tracked notification first closes the previous one. tearDown closes both.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.metricdata;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.application.AppMetricTreeItemSpecifierFactory;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricTreeNotification;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPathNotification;
import com.dorratra.introscope.spec.server.beans.metrictree.IMetricTreeManager;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;

/**
 * Executes a MetricDataQuery against an MainPostOffice supplied when
 * constructed
 *  
 */
public class MetricDataQueryExecutor {

	private TypeViewerHelper fTypeViewerHelper = null;
	/**
	 * The result set of the current data query. It is replaced and closed only while fLock is
	 * held.
	 */
	private AsyncMetricDataResultSet fResultSet;
	/**
	 * The notification of the current tree query. It is closed under the object's monitor in
	 * closeCurrentMetricPathNotification.
	 */
	private MetricPathNotification fMetricPathNotification;
	private final Object fLock = new Object();

	public MetricDataQueryExecutor(TypeViewerHelper typeViewerHelper) {
		this.fTypeViewerHelper = typeViewerHelper;
	}

	/**
	 * Runs the query asynchronously and sets up the metric data result
	 * set. Listen to the result using a subclass of
	 * AMetricDataNotification. Call closeCurrentQuery() once you don't want
	 * any more updates.
	 */
	public boolean fetchMetricDataAsync(final MetricDataQuery dataQuery, final AMetricDataNotification dataNotification) {
		// Inside the lock, the old result set is closed before the new one is created and the
		// query is sent, so two overlapping calls cannot both leave a result set open.
		Runnable queryRunnable = new Runnable() {
			public void run() {
				try {
					synchronized (fLock) {
						closeCurrentQuery();
						fResultSet = new AsyncMetricDataResultSet(fTypeViewerHelper.getMainPostOffice(), dataNotification);
						fTypeViewerHelper.getMetricDataManager().executeAsyncQuery(fTypeViewerHelper.getSessionToken(), dataQuery, fResultSet);
					}
				} catch (Exception e) {
					fTypeViewerHelper.getFeedback().error(e.getMessage());
					fTypeViewerHelper.getFeedback().debug(e);
				}
			}
		};
		executeRunnableAsync(queryRunnable);
		// Returns true as soon as the work is handed off. Failures inside the runnable are only
		// reported through feedback.
		return true;
	}

	public void executeMetricTreeQuery(final IMetricTreeItemSpecifier specifier, final IMetricTreeNotification pathsNotification)
	  throws ConnectionException, ServiceException{
		// The service lookup runs on the caller's thread, which is why ConnectionException and
		// ServiceException reach the caller directly, while errors from the query itself are only
		// reported.
		final IMetricTreeManager mtm = MessageServiceFactory2.getService(this.fTypeViewerHelper.getUserInterfaceServices().getMainPO(),
				IMetricTreeManager.class);

		Runnable queryRunnable = new Runnable() {
			public void run() {
				try {
					SessionToken sessionToken = fTypeViewerHelper.getUserInterfaceServices().getCurrentSessionToken();
					// The specifier is wrapped for application data before it is sent, just as the
					// builder wraps data specifiers.
					IMetricTreeItemSpecifier appDataSpecifier = AppMetricTreeItemSpecifierFactory.forMetricTreeItemSpecifier(specifier);
					mtm.executeAsyncTreeQuery(sessionToken, appDataSpecifier, -1L, Long.MAX_VALUE, createAndTrackMetricPathNotification(pathsNotification));
				} catch (Exception e) {
					fTypeViewerHelper.getFeedback().error(e.getMessage());
					fTypeViewerHelper.getFeedback().debug(e);
				}
			}
		};
		executeRunnableAsync(queryRunnable);
	}

	/**
	 * An InterruptedException during the hand-off is swallowed, so callers see no exception for
	 * it.
	 */
	private void executeRunnableAsync(Runnable runnable) {
		try {
			fTypeViewerHelper.executeAsync(runnable);
		} catch (InterruptedException e) {
			// we can't do anything we if were interrupted.
		}
	}

	/**
	 * Closes any earlier tracked notification, creates a new one on the main post office, and
	 * registers it with the helper as a query notification.
	 */
	public MetricPathNotification createAndTrackMetricPathNotification(IMetricTreeNotification metricPathsNotification) {
		closeCurrentMetricPathNotification();
		fMetricPathNotification = new MetricPathNotification(fTypeViewerHelper.getMainPostOffice(), metricPathsNotification);
		fTypeViewerHelper.addQueryNotification(fMetricPathNotification);
		return this.fMetricPathNotification;
	}

	/**
	 * Safe to call repeatedly: after the first close, the field is null and later calls do
	 * nothing.
	 */
	public void closeCurrentQuery() {
		synchronized (fLock) {
			if (fResultSet != null) {
				fResultSet.close();
				fResultSet = null;
			}
		}
	}

	public void closeCurrentMetricPathNotification() {
		// Uses the object's monitor, not fLock, so this and closeCurrentQuery do not block each
		// other.
		synchronized (this) {
			if (fMetricPathNotification != null) {
				fMetricPathNotification.close();
				fMetricPathNotification = null;
			}
		}
	}

	/**
	 * Stops both the data stream and the tree-query stream.
	 */
	public void tearDown() {
		closeCurrentQuery();
		closeCurrentMetricPathNotification();
	}
}
