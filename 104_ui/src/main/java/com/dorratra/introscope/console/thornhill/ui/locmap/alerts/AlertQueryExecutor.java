/*
 * Resolves an alert ID from a component and attribute name, and runs asynchronous alert data
 * queries whose updates reach an AlertDataNotification. The constructor fetches both remote
 * services once. If a fetch fails, that field stays null and lookups or query starts become logged
 * no-ops. Each attribute name has at most one open result set in a shared map. Starting a query
 * for an attribute closes its previous one, and the stop methods close one or all of them. All map
 * access goes through a single lock.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.alerts;

import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.IDomainAwareConstruct;
import com.dorratra.introscope.spec.server.beans.MatchExactNameConstructSpecifier;
import com.dorratra.introscope.spec.server.beans.alert.AlertDataQuery;
import com.dorratra.introscope.spec.server.beans.alert.IAlertDataManager;
import com.dorratra.introscope.spec.server.beans.alert.IAlertService;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Used to look up the alert ID given the component and attribute name and to
 * run the alert data queries whose results are processed by the
 * AlertDataNotification callback object.
 */

public class AlertQueryExecutor {

    private final IModuleFeedbackChannel fLog;
    private final TypeViewerHelper fHelper;

    /**
     * Null when the alert service could not be obtained; lookupAppMapAlertName checks this before
     * use.
     */
    private IAlertService fAlertService;
    /**
     * Null when the alert data manager could not be obtained; startAlertQueryExecution then
     * returns without queuing anything.
     */
    private IAlertDataManager fAlertDataManager;
    /**
     * Holds the open result set for each attribute name; it is read and written only while
     * fQueryLock is held.
     */
    private final HashMap<String, AsyncMetricDataResultSet> fResultsMap = new HashMap<String, AsyncMetricDataResultSet>();
    private final Object fQueryLock = new Object();

    public AlertQueryExecutor(TypeViewerHelper helper) {
        fHelper = helper;
        fLog = fHelper.getFeedback();
        // A failed fetch is only logged at debug level, so the executor is still built and the
        // affected field stays null.
        try {
            fAlertService = MessageServiceFactory2.getService(fHelper.getMainPostOffice(),
                    IAlertService.class);
        } catch (ConnectionException ce) {
            fLog.debug(Messages.getString("AlertQueryExecutor.CannotConnectToAlertService", ce.getMessage()));
        } catch (ServiceException ce) {
            fLog.debug(Messages.getString("AlertQueryExecutor.AlertServiceNotUsable", ce.getMessage()));
        }
        try {
            fAlertDataManager = MessageServiceFactory2.getService(fHelper.getMainPostOffice(),
                    IAlertDataManager.class);
        } catch (ConnectionException ce) {
            fLog.debug(Messages.getString("AlertQueryExecutor.CannotConnectToAlertDataManager", ce.getMessage()));
        } catch (ServiceException ce) {
            fLog.debug(Messages.getString("AlertQueryExecutor.AlertDataManagerNotUsable", ce.getMessage()));
        }
    }


    public AESEAlertID lookupAppMapAlertName(String componentName, String attributeName) {

        if (fAlertService == null) {
            fLog.debug(Messages.getString("AlertQueryExecutor.AlertServiceIsNull"));
            return null;
        }
        // Builds the exact construct name: for example, component "Web" and attribute "Status"
        // give "Web: Status".
        String alertName = String.format("%s%c %s", componentName, ':', attributeName);
        if (fLog.isDebugEnabled()) {
            fLog.debug(String.format("Looking up Alert ID for '%s'", alertName));
        }
        try {
            Map<AESEAlertID, IDomainAwareConstruct<AESEAlertID, AESEAlertDescriptor>> map =
                    fAlertService.getMatchingConstructs(fHelper.getSessionToken(),
                            new MatchExactNameConstructSpecifier(alertName));
            // When no construct has that exact name there is no alert, and null is returned just
            // as in the failure cases below.
            if (map.isEmpty()) {
                return null;
            }
            Set<AESEAlertID> keys = map.keySet();
            // When several constructs match, the ID returned is whichever key the returned map
            // yields first.
            for (AESEAlertID alertID : keys) {
                return alertID;  // returns the first key in the map
            }


        } catch (ConnectionException ce) {
            fLog.debug(Messages.getString("AlertQueryExecutor.CannotConnectToAlertService", ce.getMessage()));
        } catch (IllegalSessionException ie) {
            fLog.debug(Messages.getString("AlertQueryExecutor.AlertServiceIllegalSession", ie.getMessage()));
        }
        return null;
    }

    /**
     * Only queues the work on the helper's executor and then returns. The query is registered and
     * issued later on another thread, and failures there are logged rather than thrown.
     */
    public void startAlertQueryExecution(final String attributeName, final AESEAlertID alertId, final AlertDataNotification alertNotifier) {
        if (fLog.isDebugEnabled()) {
            fLog.debug(String.format("Starting alert query for alert ID '%s' for attribute '%s'", alertId.toString(), attributeName));
        }
        if (fAlertDataManager == null) {
            fLog.debug("Alert Data Manager is null");
            return;
        }
        Runnable queryRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Closing the old query, registering the new result set and issuing the query
                    // all happen under one lock, so a concurrent start or stop for the same
                    // attribute cannot interleave. The result set goes into the map before the
                    // remote call, so if that call throws, a later stop still closes it.
                    synchronized (fQueryLock) {
                        closeCurrentQuery(attributeName);
                        AsyncMetricDataResultSet results = new AsyncMetricDataResultSet(fHelper.getMainPostOffice(), alertNotifier);
                        fResultsMap.put(attributeName, results);
                        AlertDataQuery adq = new AlertDataQuery(alertId);
                        fAlertDataManager.executeAsyncQuery(fHelper.getSessionToken(), adq, results);
                    }
                } catch (ConnectionException ex) {
                    fLog.debug(Messages.getString("AlertQueryExecutor.CannotConnectToAlertDataManager", ex.getMessage()));
                } catch (IllegalSessionException ex) {
                    fLog.debug(Messages.getString("AlertQueryExecutor.AlertDataManagerIllegalSession", ex.getMessage()));
                } catch (ConstructNotFoundException ex) {
                    fLog.debug(Messages.getString("AlertQueryExecutor.AlertDataManagerConstructNotFound", ex.getMessage()));
                } catch (MetricQueryException ex) {
                    fLog.debug(Messages.getString("AlertQueryExecutor.MetricQueryException", ex.getMessage()));
                }
            }
        };
        // An interruption while queuing is only logged; the caller gets no signal.
        try {
            fHelper.executeAsync(queryRunnable);
        } catch (InterruptedException ie) {
            fLog.debug(Messages.getString("LocMap.MetricDataQueryExecutor.QueryInterrupted"));
        }
    }

    /**
     * This can be called from inside the query runnable's synchronized block because Java monitors
     * are reentrant. It does nothing when the attribute has no open query.
     */
    private void closeCurrentQuery(String attributeName) {
        synchronized (fQueryLock) {
            AsyncMetricDataResultSet results = fResultsMap.remove(attributeName);
            if (results != null) {
                results.close();
            }
        }
    }

    public void stopAlertQueryExecution(String attributeName) {
        closeCurrentQuery(attributeName);
    }

    /**
     * Closes every open result set and then empties the map, all under the lock, so no query can
     * be registered partway through.
     */
    public void stopAllAlertQueryExecution() {
        synchronized (fQueryLock) {
            for (AsyncMetricDataResultSet results : fResultsMap.values()) {
                results.close();
            }
            fResultsMap.clear();
        }
    }

}
