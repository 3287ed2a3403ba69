/*
 * Runs metric data queries and metric tree queries on the helper's asynchronous executor. It keeps
 * two independent slots, a regular one and a CE one, and each slot holds at most one open result
 * set and one open path notification. Starting a data query first closes the result set already in
 * that slot, so the new query replaces the old one instead of running beside it. Tree queries do
 * the same with their path notification, which is also registered with the helper. Failures inside
 * the background work go to the helper's feedback channel rather than to the caller, and tearDown
 * closes all four slots.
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

public class CEMetricDataQueryExecutor {

	private TypeViewerHelper fTypeViewerHelper = null;

	/**
	 * Result set of the latest regular data query; it is replaced only while holding fLock, and it
	 * is null when no query is open.
	 */
	private AsyncMetricDataResultSet fResultSet;
	/**
	 * Path notification of the latest regular tree query, or null when none is open.
	 */
	private MetricPathNotification fMetricPathNotification;

	/**
	 * CE counterpart of fResultSet; it is opened and closed independently of the regular slot.
	 */
	private AsyncMetricDataResultSet fCEResultSet;
	/**
	 * CE counterpart of fMetricPathNotification.
	 */
	private MetricPathNotification fCEMetricPathNotification;

	// To prevent member variables from being misused, call only locked methods when using them.
	private final Object fLock = new Object();

	public CEMetricDataQueryExecutor(TypeViewerHelper helper) {  
		fTypeViewerHelper = helper;
	}

	/**
	 * Returns true as soon as the work is handed off. The query itself runs later, so its failures
	 * show only on the feedback channel and through the notification.
	 */
	public boolean fetchMetricDataAsync(final MetricDataQuery query, final AMetricDataNotification notification) {

		Runnable queryRunnable = new Runnable() {

			public void run() {
				try {
					// Closing, creating and executing under one lock means two overlapping calls
					// cannot both keep an open result set, because the second call closes what the
					// first one stored.
					synchronized (fLock) {

						// Close current result, if there is one
						closeCurrentQuery();

						// Execute metric query and stow result
						fResultSet = new AsyncMetricDataResultSet(fTypeViewerHelper.getMainPostOffice(),
								notification);

						fTypeViewerHelper.getMetricDataManager().executeAsyncQuery(fTypeViewerHelper.getSessionToken(),
								query,
								fResultSet);
					}

				} catch (Exception e) {
					// Only the message is shown as an error, and the full exception goes to debug
					// output.
					fTypeViewerHelper.getFeedback().error(e.getMessage());
					fTypeViewerHelper.getFeedback().debug(e);
				}
			}
		};

		executeRunnableAsync(queryRunnable);
		return true;
	}

	/**
	 * CE counterpart of fetchMetricDataAsync; it uses fCEResultSet, so a regular query and a CE
	 * query can be open at the same time.
	 */
	public boolean fetchCEMetricDataAsync(final MetricDataQuery query, final AMetricDataNotification notification) {

		Runnable queryRunnable = new Runnable() {

			public void run() {
				try {
					synchronized (fLock) {

						// Close current result, if there is one
						closeCurrentCEQuery();

						// Execute metric query and stow result
						fCEResultSet = new AsyncMetricDataResultSet(fTypeViewerHelper.getMainPostOffice(),
								notification);

						fTypeViewerHelper.getMetricDataManager().executeAsyncQuery(fTypeViewerHelper.getSessionToken(),
								query,
								fCEResultSet);
					}

				} catch (Exception e) {
					fTypeViewerHelper.getFeedback().error(e.getMessage());
					fTypeViewerHelper.getFeedback().debug(e);
				}
			}
		};

		executeRunnableAsync(queryRunnable);
		return true;
	}

	public void executeMetricTreeQuery(final IMetricTreeItemSpecifier specifier,
			final IMetricTreeNotification pathsNotification) throws ConnectionException, ServiceException {

		// The tree manager is looked up on the calling thread, so lookup failures surface as the
		// declared ConnectionException or ServiceException, while failures of the query itself are
		// reported from the background thread.
		final IMetricTreeManager mtm =

			MessageServiceFactory2.getService(
					fTypeViewerHelper.getUserInterfaceServices().getMainPO(), IMetricTreeManager.class);

		Runnable queryRunnable = new Runnable() {

			public void run() {
				try {
					SessionToken sessionToken = fTypeViewerHelper.getUserInterfaceServices().getCurrentSessionToken();
					// The regular tree query wraps the caller's specifier through the application
					// specifier factory, whereas the CE variant passes it through unchanged.
					IMetricTreeItemSpecifier appDataSpecifier = AppMetricTreeItemSpecifierFactory.forMetricTreeItemSpecifier(specifier);
					// The arguments are evaluated before the call, so the previous path
					// notification is already closed and the new one registered when the query is
					// sent.
					mtm.executeAsyncTreeQuery(sessionToken,
							appDataSpecifier,
							-1 /* all metric sources */,
							Long.MAX_VALUE /* all sequences */,
							createAndTrackMetricPathNotification(pathsNotification));
				} catch (Exception e) {
					fTypeViewerHelper.getFeedback().error(e.getMessage());
					fTypeViewerHelper.getFeedback().debug(e);
				}
			}
		};

		executeRunnableAsync(queryRunnable);
	}

	public void executeCEMetricTreeQuery(final IMetricTreeItemSpecifier specifier,
			final IMetricTreeNotification pathsNotification) throws ConnectionException, ServiceException {

		final IMetricTreeManager mtm =

			MessageServiceFactory2.getService(
					fTypeViewerHelper.getUserInterfaceServices().getMainPO(), IMetricTreeManager.class);

		Runnable queryRunnable = new Runnable() {

			public void run() {
				try {
					SessionToken sessionToken = fTypeViewerHelper.getUserInterfaceServices().getCurrentSessionToken();
					mtm.executeAsyncTreeQuery(sessionToken,
							specifier,
							-1 /* all metric sources */,
							Long.MAX_VALUE /* all sequences */,
							createAndTrackCEMetricPathNotification(pathsNotification));
				} catch (Exception e) {
					fTypeViewerHelper.getFeedback().error(e.getMessage());
					fTypeViewerHelper.getFeedback().debug(e);
				}
			}
		};

		executeRunnableAsync(queryRunnable);
	}

	/**
	 * An InterruptedException from the hand-off is caught and dropped here, so callers never see
	 * it.
	 */
	private void executeRunnableAsync(Runnable runnable) {
		try {
			fTypeViewerHelper.executeAsync(runnable);
		} catch (InterruptedException e) {}
	}

	public MetricPathNotification createAndTrackMetricPathNotification(IMetricTreeNotification metricPathsNotification) {

		// Closing first keeps at most one tracked notification in this slot; the new one is also
		// registered with the helper through addQueryNotification.
		closeCurrentMetricPathNotification();

		fMetricPathNotification =
			new MetricPathNotification(fTypeViewerHelper.getMainPostOffice(), metricPathsNotification);
		fTypeViewerHelper.addQueryNotification(fMetricPathNotification);

		return fMetricPathNotification;
	}

	public MetricPathNotification createAndTrackCEMetricPathNotification(IMetricTreeNotification metricPathsNotification) {

		closeCurrentCEMetricPathNotification();

		fCEMetricPathNotification =
			new MetricPathNotification(fTypeViewerHelper.getMainPostOffice(), metricPathsNotification);
		fTypeViewerHelper.addQueryNotification(fCEMetricPathNotification);

		return fCEMetricPathNotification;
	}

	public void closeCurrentQuery() {
		synchronized (fLock) {
			// The null check makes closing idempotent: a second call, or a call before any query,
			// does nothing.
			if (fResultSet != null) {
				fResultSet.close();
				fResultSet = null;
			}
		}
	}

	public void closeCurrentCEQuery() {
		synchronized (fLock) {
			if (fCEResultSet != null) {
				fCEResultSet.close();
				fCEResultSet = null;
			}
		}
	}

	public void closeCurrentMetricPathNotification() {
		// This method and closeCurrentCEMetricPathNotification lock the executor instance itself,
		// not fLock.
		synchronized (this) {
			if (fMetricPathNotification != null) {
				fMetricPathNotification.close();
				fMetricPathNotification = null;
			}
		}
	}

	public void closeCurrentCEMetricPathNotification() {
		synchronized (this) {
			if (fCEMetricPathNotification != null) {
				fCEMetricPathNotification.close();
				fCEMetricPathNotification = null;
			}
		}
	}

	/**
	 * tearDown
	 * 
	 * perform any needed cleanup
	 */
	public void tearDown() {
		// Each close does nothing on an empty slot, so tearDown can run more than once.
		closeCurrentQuery();
		closeCurrentMetricPathNotification();
		closeCurrentCEQuery();
		closeCurrentCEMetricPathNotification();
	}
}
