/*
 * Tracks metric data for one map entity metric and, alongside it, the alert threshold attached to
 * that metric. Starting tracking registers a listener with the map entity alert manager, looks up
 * the current contributing alert and derives a ThresholdValue from its descriptor; stopping undoes
 * these steps and tears down the downtime listener. Each query execution sends an async metric
 * data query and replaces the downtime subscription for that query range. The two inner listeners
 * share fAlert, fInDowntime and the threshold, which is written under a lock, and they notify
 * threshold listeners of changes.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import static com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor.MetricCategory.Summary;
import static com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertLevelType.CAUTION;
import static com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertLevelType.DANGER;

import com.dorratra.introscope.appmap.common.mm.descriptor.ATriageMapAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapContributingAlertDescriptor;
import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.console.thornhill.manager.application.ATriageMapAlertStateListener;
import com.dorratra.introscope.console.thornhill.manager.application.MapEntityAlertTimeRange;
import com.dorratra.introscope.console.thornhill.manager.mapentity.ThornhillMapEntity;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.ITriageMapAlertListener;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.MapEntityAlertManager;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.ThornhillMapEntityAlert;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivity;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivityDefaults;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivityType;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.AlertThresholdDescriptor.ComparisonOperator;
import com.dorratra.introscope.ui.IPreferencesManager;
import com.dorratra.introscope.ui.dataviewer.AAsyncMetricDataDataProviderTracker;
import com.dorratra.introscope.ui.dataviewer.IDataProviderTrackerAdapter;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.ui.ThresholdValue.ComparisonType;
import com.dorratra.ui.ThresholdValue.SensitivityType;
import com.dorratra.util.event.EventPump;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.AssertionFailureException;

import java.util.Map;

/**
 * a data provider tracker for metric aggregations that have an active alert associated with them.
 * supports alert threshold tracking as well as data subscriptions from the Metric Data Manager.
 */
public class AppMapEntityAlertDataProviderTracker extends AAsyncMetricDataDataProviderTracker {

	/**
	 * Private lock type used only as the monitor for reading and writing fCurrentThreshold.
	 */
	private static final class Lock {}
	private Lock fLock = new Lock();
	
	/**
	 * Threshold reported to callers; null when no contributing alert is active, after a reset, or
	 * after the alert is deleted.
	 */
	private ThresholdValue fCurrentThreshold;
	
	private AgentMetricPrefix fMetricPrefix;
	
	private MetricSpecifier fFullMetricSpecifier;
	
	private IUserInterfaceServices fThornhillUI;
		
	private ITriageMapAlertListener fContributingAlertListener;
	
	private AlertDowntimeListener fAlertDowntimeListener;
	
	/**
	 * Alert currently contributing to this metric; replaced by the alert listener callbacks and
	 * read by the downtime listener.
	 */
	private ThornhillMapEntityAlert fAlert;
	
	/**
	 * Copied into every ThresholdValue built; only AlertDowntimeListener changes it.
	 */
	private boolean fInDowntime;
	
	/**
	 * Makes a second start or stop with no state change a no-op.
	 */
	private boolean fIsTracking;
	
	private String fMetricName;
	
	/**
	 * The prefix and metric name cached here key both the alert listener registration and the
	 * downtime subscription, and nothing in the class reassigns them.
	 */
	public AppMapEntityAlertDataProviderTracker (SessionToken sessionToken, EventPump eventPump, IDataProviderTrackerAdapter adapter, MetricSpecifier spec, IConnectionManager connectionMgr, IPreferencesManager prefsMgr, IUserInterfaceServices uiServices, TopNFilter topNFilter) throws BadlyFormedNameException {
		super(sessionToken, eventPump, adapter, connectionMgr, prefsMgr, topNFilter);
		
		fThornhillUI = uiServices;
		fFullMetricSpecifier = spec;
		fMetricPrefix = spec.getAgentMetricPrefix();
		fMetricName = spec.getMetricName();
		
		fInDowntime = false;
		fIsTracking = false;
		fAlertDowntimeListener = null;
	}
	
	protected void doStartTracking() {
		if (fIsTracking) {
			return;
		}
		
		// A fresh listener is created on each start, and removal in doStopTracking uses this same
		// instance.
		fContributingAlertListener = new TriageMapContributingAlertListener();
		try {
			// The registration key is built from prefix, Summary category and metric name;
			// doStopTracking must build the same key to unregister.
			fThornhillUI.getAllManagersHandle().getMapEntityAlertManager().addAlertListener(AppMapEntityAlertUtils.mmName(fMetricPrefix, Summary, fMetricName), fContributingAlertListener);
		} catch (BadlyFormedNameException e) {
			// On a bad name the listener is dropped and fIsTracking stays false, so tracking does
			// not start and a later start tries again.
			getModuleFeedback().error(fThornhillUI.getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Map_Entity_Subscription_Error", fMetricPrefix.toString()));
			fContributingAlertListener = null;
			return;
		}
		 
		fAlert = lookupContributingAlert();
		
		super.doStartTracking();
		
		if (fAlert != null) {
			// Stays null if the alert's descriptor is not individually active.
			setThresholdValue(getThresholdValueFromDescriptor(fAlert.getCurrentMapEntityAlertDescriptor()));
		}
		
		fIsTracking = true;
	}
	
	private ThornhillMapEntityAlert lookupContributingAlert() {
		// With no map entity for this prefix there is no contributing alert to find.
		ThornhillMapEntity mapEntity = AppMapEntityUtils.getMapEntityFromMetricPrefix(fThornhillUI, fMetricPrefix);
		if (mapEntity == null) {
			return null;
		}
		
		MapEntityAlertManager mgr = fThornhillUI.getAllManagersHandle().getMapEntityAlertManager();
		return mgr.findContributingAlertByEntity(mapEntity, Summary, fMetricName);
	}
	
	protected void doStopTracking() {
		if (!fIsTracking) {
			return;
		}
		
		// The data tracking in the superclass is stopped before the alert listener is
		// unregistered.
		super.doStopTracking();
		
		try {
			fThornhillUI.getAllManagersHandle().getMapEntityAlertManager().removeAlertListener(AppMapEntityAlertUtils.mmName(fMetricPrefix, Summary, fMetricName), fContributingAlertListener);
		} catch (BadlyFormedNameException e) {
			// A failed unregister is only reported; the downtime listener and tracking flag are
			// still cleared below.
			getModuleFeedback().error(fThornhillUI.getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Map_Entity_Unsubscribe_Error", fMetricPrefix.toString()));
		}
        if (fAlertDowntimeListener != null) {
            fAlertDowntimeListener.tearDown();
            fAlertDowntimeListener = null;
        } 
		
		fIsTracking = false;
	}
	
	protected void executeQuery(HistoricalQueryRange metricQueryRange) throws ConnectionException, MetricQueryException, IllegalSessionException {	
        AsyncMetricDataResultSet asyncMetricDataResultSet = getAsyncMetricDataResultSet();
        // With no result set, neither the data query nor the downtime subscription runs.
        if (asyncMetricDataResultSet == null) {
            return;
        }
        // create the query for the resulting buckets
        MetricDataQuery query = new MetricDataQuery(fFullMetricSpecifier, metricQueryRange);
        configureDataQuery(query);
        // execute the query
        getMetricDataManager().executeAsyncQuery(getSessionToken(), query, asyncMetricDataResultSet);
		
		try {
			// The previous downtime listener is torn down first so this path keeps one
			// subscription per tracker.
			if (fAlertDowntimeListener != null) {
				fAlertDowntimeListener.tearDown();
			}
			fAlertDowntimeListener = new AlertDowntimeListener();
			// Subscribes for the same range as the data query, so downtime reflects the period
			// being shown.
			fThornhillUI.getAllManagersHandle().getAppMapAlertManager().subscribeTriageMapAlert(fMetricPrefix, Summary, fMetricName, metricQueryRange, fAlertDowntimeListener);
		} catch (BadlyFormedNameException e) {
			getModuleFeedback().error(fThornhillUI.getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Triage_Map_Subscription_Error", fMetricPrefix.toString()));
		}
	}
		
	private Lock getLock() {
		return fLock;
	}
	
	/**
	 * get the current threshold value for this data provider.
	 */
	public ThresholdValue IDataProviderTracker_getThresholdValue() {
		return getThresholdValue();
	}

	/**
	 * get the most recent threshold value for this data provider tracker.
	 */
	private ThresholdValue getThresholdValue() {
		// Reads under the same lock the listener callbacks write with, so callers see the latest
		// threshold.
		synchronized (getLock()) {
			return fCurrentThreshold;
		}
	}

	/**
	 * set the threshold value for this data provider tracker.
	 */
	private void setThresholdValue(ThresholdValue thresholdValue) {
		synchronized (getLock()) {
			fCurrentThreshold = thresholdValue;
		}
	}
		
	/**
	 * Turns an alert descriptor into a ThresholdValue; null for a null or inactive descriptor.
	 */
	private ThresholdValue getThresholdValueFromDescriptor(ATriageMapAlertDescriptor descriptor) {
		if (descriptor == null) {
			return null;
		}
		
		// Any other descriptor type fails this assertion; onAlertModified catches that failure
		// when the new descriptor is inactive.
		Assertion.wilyAssert(descriptor instanceof TriageMapContributingAlertDescriptor);
		
		final TriageMapContributingAlertDescriptor desc = (TriageMapContributingAlertDescriptor) descriptor;
		
		if (!desc.isIndividuallyActive()) {
			return null;
		}
		
		double cautionValue = 0.0d;
		double dangerValue = 0.0d;
		
		cautionValue = desc.getCautionTargetValue().doubleValue();
		dangerValue = desc.getDangerTargetValue().doubleValue();
		
		ComparisonType comparisonType = null;
		// The operator cookie is matched against each comparison operator value; a cookie matching
		// none leaves comparisonType null.
		if (desc.getComparisonOperatorCookie() == ComparisonOperator.GREATER_THAN.getValue()) {
			comparisonType = ComparisonType.GREATER_THAN;
		} else if (desc.getComparisonOperatorCookie() == ComparisonOperator.LESS_THAN.getValue()) {
			comparisonType = ComparisonType.LESS_THAN;
		} else if (desc.getComparisonOperatorCookie() == ComparisonOperator.EQUAL_TO.getValue()) {
			comparisonType = ComparisonType.EQUAL;
		} else if (desc.getComparisonOperatorCookie() == ComparisonOperator.NOT_EQUAL_TO.getValue()) {
			comparisonType = ComparisonType.NOT_EQUAL;
		}
		
		// The min count per period and the period are wrapped in an AlertSensitivity, mapped to a
		// level by the defaults for that alert level, then mapped to the UI sensitivity type.
		SensitivityType dangerSensitivityType = getSensitivityType(AlertSensitivityDefaults.getSensitivityType(DANGER, new AlertSensitivity(desc.getDangerMinNumPerPeriod(), desc.getDangerAlertPeriod())));
		SensitivityType cautionSensitivityType = getSensitivityType(AlertSensitivityDefaults.getSensitivityType(CAUTION, new AlertSensitivity(desc.getCautionMinNumPerPeriod(), desc.getCautionAlertPeriod())));
		// Caution comes before danger for both values and sensitivities; fInDowntime is read at
		// call time, which the downtime listener relies on.
		return new ThresholdValue(cautionValue, dangerValue, comparisonType, cautionSensitivityType, dangerSensitivityType, fMetricName, fInDowntime);
	}
	
	/**
	 * Maps each model sensitivity to the UI type of the same name; any other value gives null.
	 */
	private SensitivityType getSensitivityType(AlertSensitivityType alertSensitivityType) {
		switch (alertSensitivityType) {
			case LOW:
				return SensitivityType.LOW;
			case MEDIUM:
				return SensitivityType.MEDIUM;
			case HIGH:
				return SensitivityType.HIGH;
			case CUSTOM:
				return SensitivityType.CUSTOM;
				default:
					return null;
		}
	}
	
	protected void doHandleReset() {
		/*
		 * clear the threshold value when resetting.
		 */
		setThresholdValue(null);
	}	
	
	/**
	 * Looks up the alert by descriptor name; an unknown name yields null.
	 */
	private ThornhillMapEntityAlert getThornhillAlert(ATriageMapAlertDescriptor alertDesc) {
		try {
			return fThornhillUI.getAllManagersHandle().getMapEntityAlertManager().findEntityAlertByName(alertDesc.getName());
		} catch (ConstructNotFoundException e) {
			return null;
		}
	}
	
    private class AlertDowntimeListener extends ATriageMapAlertStateListener {

        /**
         * A map with states 0 and -1 gives inDowntime true; an empty map gives false.
         */
        public void alertStateChanged(Map<MapEntityAlertTimeRange, Integer> alertState) {
			boolean inDowntime = false;
			
			// a negative state in any time range marks the alert as being in downtime
			for (MapEntityAlertTimeRange entityRange : alertState.keySet()) {
				if (alertState.get(entityRange) < 0) {
					inDowntime = true;
					break;
				}
			}
			
			// Acts only when the downtime state flips and an alert exists.
			if (fInDowntime != inDowntime && fAlert != null) {
				// Old and new values are built from the same current descriptor before and after
				// flipping the flag, so they differ only in downtime.
				ThresholdValue oldThresholdValue = getThresholdValueFromDescriptor(fAlert.getCurrentMapEntityAlertDescriptor());
				fInDowntime = inDowntime;
				ThresholdValue newThresholdValue = getThresholdValueFromDescriptor(fAlert.getCurrentMapEntityAlertDescriptor());
				setThresholdValue(newThresholdValue);
				notifyListenersOfThresholdChange(oldThresholdValue, newThresholdValue);
			}
		}
	}
	
	/**
	 * listener for changes to the alerts associated with this tracker's metrics. notifies listeners
	 * when alert thresholds change.
	 */
	private class TriageMapContributingAlertListener implements ITriageMapAlertListener {
		
		public void onAlertCreated(ATriageMapAlertDescriptor alertDesc) {
			// If the alert cannot be found by name, the threshold and listeners are left
			// untouched.
			fAlert = getThornhillAlert(alertDesc);
			
			if (fAlert == null) {
				return;
			}
			
			ThresholdValue thresholdValue = getThresholdValueFromDescriptor(alertDesc);
			setThresholdValue(thresholdValue);
			// A null old value reports the threshold as newly set.
			notifyListenersOfThresholdChange(null, thresholdValue);
		}
		
		public void onAlertDeleted(ATriageMapAlertDescriptor alertDesc) {
			// Built before fAlert is cleared; it is null if the deleted descriptor was inactive.
			ThresholdValue oldThresholdValue = getThresholdValueFromDescriptor(alertDesc);
			
			fAlert = null;
			
			setThresholdValue(null);
			notifyListenersOfThresholdChange(oldThresholdValue, null);
		}
		
		public void onAlertModified(ATriageMapAlertDescriptor oldDescriptor, ATriageMapAlertDescriptor newDescriptor) {
			// If the new descriptor's alert is not found, the method returns and the previous
			// threshold stays in place.
			fAlert = getThornhillAlert(newDescriptor);
			
			if (fAlert == null) {
				return;
			}
			
			// A frequency change re-runs the live query, and thresholds are then compared as well.
			// A null old descriptor skips this branch and goes on to the threshold comparison.
			if (oldDescriptor != null && !oldDescriptor.getFrequency().equals(newDescriptor.getFrequency())) {
				noticeFrequencyChanged(newDescriptor.getFrequency());
				// Queued on the event pump; the query runs only if a monitor is present, and any
				// failure is logged.
				Runnable runnable = new Runnable() {
					public void run() {
						try {
							if (hasMonitor()) {
								executeHistoricalQuery(getLiveHistoricalQueryRange(), getMonitor().getMetricDataNotification());
							}
						} catch (Exception e) {
		                    getModuleFeedback().debug(e);
		                    getModuleFeedback().error(e.toString());
						}
					}
				};
		        getEventPump().execute(runnable);
			}
	        
	        ThresholdValue oldValue = null;
	        ThresholdValue newValue = null;
	        // If building oldValue fails, newValue stays null; if building newValue fails,
	        // oldValue keeps its result.
	        try {
	        	oldValue = getThresholdValueFromDescriptor(oldDescriptor);
				newValue = getThresholdValueFromDescriptor(newDescriptor);
			}
	        catch (AssertionFailureException afe) {
				//just toss it if we're de-activating.
				if ( newDescriptor.isIndividuallyActive() )
			        throw afe;
			}
	        
	        // A null oldValue always notifies, even when newValue is also null; equal non-null
	        // values notify nobody.
	        if (oldValue == null || !oldValue.equals(newValue)) {
	        	setThresholdValue(newValue);
            	notifyListenersOfThresholdChange(oldValue, newValue);
	        }
		}
	}
}
