/*
 * Runs metric data queries and metric tree queries on the helper's asynchronous executor, so the
 * calling thread does not wait for the server. It keeps at most one live data result set and one
 * live path notification. Starting a new data query closes the previous result set, and creating a
 * new path notification closes the previous one. Errors raised inside the queued work are reported
 * to the helper's feedback, and tearDown closes both.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.alertdata;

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

public class MetricDataQueryExecutor {
	
	private AsyncMetricDataResultSet fResultSet;
	private TypeViewerHelper fTypeViewerHelper = null;
	private MetricPathNotification fMetricPathNotification;
	
	/**
	 * Guards the data result set so that closing it and replacing it cannot interleave across
	 * threads.
	 */
	private final Object fLock = new Object();

	
	public MetricDataQueryExecutor(TypeViewerHelper helper) {
		this.fTypeViewerHelper = helper;
		
	}
	
	/**
	 * Returns true in every case once the work is handed to the executor. Whether the query
	 * succeeded shows only through feedback and the notification.
	 */
	public boolean fetchMetricDataAsync(final MetricDataQuery dataQuery, final AMetricDataNotification dataNotification) {
		
		Runnable queryRunnable = new Runnable() {
			public void run() {
				try {
					synchronized (fLock) {

						// Closing first, inside the same lock, makes the old result set stop
						// before the new one is assigned. closeCurrentQuery takes the lock again,
						// which Java allows because monitors are reentrant.
						closeCurrentQuery();
						fResultSet = new AsyncMetricDataResultSet(
								fTypeViewerHelper.getMainPostOffice(),
								dataNotification);
						// and query for the data

						fTypeViewerHelper.getMetricDataManager().executeAsyncQuery(
								fTypeViewerHelper.getSessionToken(), dataQuery,
								fResultSet);
					}
				} catch (Exception e) {
					// Both the message and the full exception are reported, at error and debug
					// level.
					fTypeViewerHelper.getFeedback().error(e.getMessage());
					fTypeViewerHelper.getFeedback().debug(e);
				}
			}
		};

		executeRunnableAsync(queryRunnable);
		return true;
	}
	
	 public void executeMetricTreeQuery(final IMetricTreeItemSpecifier specifier,final IMetricTreeNotification pathsNotification) throws ConnectionException, ServiceException {
			
			
			// The service lookup runs on the calling thread, so a ConnectionException or
			// ServiceException reaches the caller and nothing is queued. Only the query itself
			// runs asynchronously.
			final IMetricTreeManager mtm = MessageServiceFactory2.getService(
					fTypeViewerHelper.getUserInterfaceServices().getMainPO(), IMetricTreeManager.class);
			Runnable queryRunnable = new Runnable() {
				public void run() {
					try {

						SessionToken sessionToken = fTypeViewerHelper.getUserInterfaceServices().getCurrentSessionToken();
						// The given specifier is wrapped by the application factory before it is
						// sent.
						IMetricTreeItemSpecifier appDataSpecifier = AppMetricTreeItemSpecifierFactory.forMetricTreeItemSpecifier(specifier);
						// Each tree query gets a fresh tracked notification, and creating it
						// closes the previous one.
						mtm.executeAsyncTreeQuery(sessionToken, appDataSpecifier,-1, Long.MAX_VALUE,
								createAndTrackMetricPathNotification(pathsNotification));

					} catch (Exception e) {
						fTypeViewerHelper.getFeedback().error(
								e.getMessage());
						fTypeViewerHelper.getFeedback().debug(e);
					}
				}
			};

      
          executeRunnableAsync(queryRunnable);
    }
	
	/**
	 * Catches the InterruptedException that executeAsync can throw, so the public methods need not
	 * declare it.
	 */
	private void executeRunnableAsync(Runnable runnable) {
		try {
			fTypeViewerHelper.executeAsync(runnable);
		} catch (InterruptedException e1) {
			
		}

	}
	
	/**
	 * The new notification is bound to the main post office, registered with the helper, and kept
	 * as the current one so that a later call or tearDown can close it.
	 */
	public MetricPathNotification createAndTrackMetricPathNotification(
			IMetricTreeNotification metricPathsNotification) {
		closeCurrentMetricPathNotification();

		fMetricPathNotification = new MetricPathNotification(
				fTypeViewerHelper.getMainPostOffice(), metricPathsNotification);
		
			fTypeViewerHelper.addQueryNotification(fMetricPathNotification);
	

		return fMetricPathNotification;
	}
	
	public void closeCurrentQuery() {
		synchronized (fLock) {
			if (fResultSet != null) {
				fResultSet.close();
				fResultSet = null;
			}
		}
	}
	
	public void closeCurrentMetricPathNotification() {
		synchronized (this) {
			if (fMetricPathNotification != null) {
				fMetricPathNotification.close();
				fMetricPathNotification = null;
			}
		}
	}
	
	/**
	 * Closes the data result set first and then the path notification. Each close method does
	 * nothing when nothing is open.
	 */
	public void tearDown() {
		closeCurrentQuery();
		closeCurrentMetricPathNotification();
	}

}
