/*
 * Shows the alerts configured for one selected map entity and keeps that list current as alert
 * definitions and states change. setContent registers a BaseAlertConfigListener with the alert
 * configuration manager under the entity's base alert name. When that base alert exists and is
 * individually active, the listener registers one ContributingAlertConfigListener per contributing
 * metric. Each of those adds its alert to the table and subscribes a
 * ContributingAlertStateListener to the status manager, which pushes state levels into the table.
 * The selected prefix, entity type and range are shared by all inner listeners and read when they
 * fire, so any change to them goes stop, assign, start.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.alertdetails;

import com.dorratra.introscope.appmap.common.mm.descriptor.ATriageMapAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapContributingAlertDescriptor;
import com.dorratra.introscope.console.thornhill.manager.application.ATriageMapAlertStateListener;
import com.dorratra.introscope.console.thornhill.manager.application.MapEntityAlertTimeRange;
import com.dorratra.introscope.console.thornhill.manager.application.TriageMapAlertManager;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.ITriageMapAlertListener;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.MapEntityAlertManager;
import com.dorratra.introscope.console.thornhill.ui.entityalert.AppMapEntityAlertUtils;
import com.dorratra.introscope.console.thornhill.ui.entityalert.AppMapEntityUtils;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertEntityType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.KContributingAlertMetrics;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The interface supplies kStandardEmptyBorder, which is used unqualified when the selection label
 * is built.
 */
public class AlertDetailContentPanel extends JPanel implements
		KWilyUserInterfaceConstants {
	private static final long serialVersionUID = -8235686994473152118L;

	private final IModuleFeedbackChannel fLog;

	private final IStringLocalizer fLocalizer;

	private final JLabel fSelectionLabel;

	private final AlertDetailTablePanel fAlertTable;
	private final AlertDetailDescPanel fAlertDescription;

	/**
	 * Read by the inner listeners each time they build a metric name or subscribe, so it must
	 * still hold the old value while those listeners are being removed.
	 */
	private AgentMetricPrefix fSelectedPrefix;
	private EntityAlertEntityType fSelectedEntityType;
	/**
	 * Passed to every status subscription. Its isLive() result also decides whether
	 * Location-category listeners are added.
	 */
	private HistoricalQueryRange fSelectedRange;

	private final MapEntityAlertManager fAlertConfigMgr;
	private final TriageMapAlertManager fAlertStatusMgr;

	/**
	 * The single registered base listener, or null when none is active.
	 * ContributingAlertConfigListener checks it for null to drop callbacks that arrive after a
	 * stop.
	 */
	private BaseAlertConfigListener fBaseAlertConfigListener;

	public AlertDetailContentPanel(TypeViewerHelper helper) {
		super();

		setLayout(new BorderLayout());

		fLog = helper.getFeedback();
		fLocalizer = helper.getStringLocalizer();

		fSelectedRange = null;
		fSelectedPrefix = null;
		fAlertConfigMgr = helper.getUserInterfaceServices()
				.getAllManagersHandle().getMapEntityAlertManager();
		fAlertStatusMgr = helper.getUserInterfaceServices()
				.getAllManagersHandle().getAppMapAlertManager();

		fSelectionLabel = new JLabel();
		fSelectionLabel.setMinimumSize(fSelectionLabel.getSize());
		fSelectionLabel.setBorder(kStandardEmptyBorder);
		add(fSelectionLabel, BorderLayout.NORTH);

		JPanel contentsPanel = new JPanel(new BorderLayout());

		fAlertTable = new AlertDetailTablePanel(helper, this);
		contentsPanel.add(fAlertTable, BorderLayout.NORTH);

		fAlertDescription = new AlertDetailDescPanel();
		// Stays hidden until setSelectedAlert receives a non-null alert, and is hidden again
		// whenever the selected entity changes.
		fAlertDescription.setVisible(false);
		contentsPanel.add(fAlertDescription, BorderLayout.CENTER);

		add(contentsPanel, BorderLayout.CENTER);
	}

	public void setContent(final AgentMetricPrefix pMetricPrefix) {
		// if the prefix remains the same, do not subscribe again
		if (fSelectedPrefix != null && fSelectedPrefix.equals(pMetricPrefix)) {
			return;
		}

		if (pMetricPrefix != null) {
			fLog.debug(String.format("setContent(%s)", pMetricPrefix.toString()));
		}

		// Must run before fSelectedPrefix is reassigned, because tearDown derives the name to
		// unregister from the current prefix.
		stopBaseAlertConfigListener();
		fSelectedPrefix = pMetricPrefix;

		fAlertDescription.setVisible(false);

		fAlertTable.setSelectedPrefix(fSelectedPrefix);

		if (fSelectedPrefix == null) {
			fSelectionLabel.setText("");
			fSelectedEntityType = null;
		} else {
			// The entity type chooses which contributing metric names KContributingAlertMetrics
			// returns when the base alert becomes active.
			fSelectedEntityType = EntityAlertEntityType
					.fromAgentMetricPrefix(pMetricPrefix);

			startBaseAlertConfigListener();
			fSelectionLabel.setText(AppMapEntityUtils
					.getEntityNameFromMetricPrefix(fSelectedPrefix) + ":");
		}

	}

	/**
	 * Starts the listeners needed to populate the alert table.
	 */
	public void startBaseAlertConfigListener() {
		// With no entity selected there is no name to subscribe under, so no listener is created.
		if (fSelectedPrefix == null) {
			return;
		}

		// The listener is assigned before registration, so stop can find it afterwards.
		fBaseAlertConfigListener = new BaseAlertConfigListener();

		try {
			if (fLog.isDebugEnabled()) {
				fLog.debug("Starting Base Alert Config Listener for: "
						+ AppMapEntityAlertUtils.mmName(fSelectedPrefix));
			}

			fAlertConfigMgr.addAlertListener(AppMapEntityAlertUtils
					.mmName(fSelectedPrefix), fBaseAlertConfigListener);
		} catch (BadlyFormedNameException e) {
			fLog.error(fLocalizer.IStringLocalizer_getFormattedLocalizedString(
					"Triage_Map_Subscription_Error", new Object[] { fSelectedPrefix.toString() }));
		}
	}

	public void stopBaseAlertConfigListener() {
		// Returns early both when nothing is selected and when no base listener was started.
		if (fSelectedPrefix == null || fBaseAlertConfigListener == null) {
			return;
		}

		fBaseAlertConfigListener.tearDown();
		fBaseAlertConfigListener = null;
	}

	/**
	 * Subscriptions carry the range, so a range change rebuilds them. For example, moving from a
	 * live range to a historical one drops the Location listeners on the next rebuild, because
	 * isLive() becomes false.
	 */
	public void setHistoricalRange(HistoricalQueryRange range) {
		// if the range remains the same, do not subscribe again
		if (fSelectedRange != null && fSelectedRange.equals(range)) {
			return;
		}

		stopBaseAlertConfigListener();
		fSelectedRange = range;
		startBaseAlertConfigListener();
	}

	public void setSelectedAlert(TriageMapContributingAlertDescriptor pAlert) {
		// A null alert hides the description panel instead of showing empty details.
		fAlertDescription.setVisible(pAlert != null);
		fAlertDescription.setAlert(pAlert);
	}

	public void tearDown() {
		stopBaseAlertConfigListener();
	}

	/**
	 * Owns the contributing listeners it registered, keyed by full metric name, so it can
	 * unsubscribe and unregister every one of them on delete, modify or teardown.
	 */
	private class BaseAlertConfigListener implements ITriageMapAlertListener {
		Map<String, ContributingAlertConfigListener> fContributingAlertListeners;

		public BaseAlertConfigListener() {
			fContributingAlertListeners = new HashMap<String, ContributingAlertConfigListener>();
		}

		public void onAlertCreated(ATriageMapAlertDescriptor pAlertDescriptor) {
			if (fLog.isDebugEnabled()) {
				fLog.debug("Base Alert Config Created: "
						+ pAlertDescriptor.getName());
			}

			// The base alert name always yields a TriageMapAlertDescriptor here; this cast depends
			// on that.
			TriageMapAlertDescriptor baseAlertDesc = (TriageMapAlertDescriptor) pAlertDescriptor;

			// An inactive base alert gets no contributing listeners, so the table stays empty.
			// Location listeners are requested only when the alert folds location alerts into its
			// status and the range is live.
			if (baseAlertDesc.isIndividuallyActive()) {
				addContributingAlertListeners(
						KContributingAlertMetrics
								.getMetrics(fSelectedEntityType), baseAlertDesc
								.isIncludeLocationAlertsToStatus()
								&& fSelectedRange.isLive());
			}

			// update the description
			fAlertDescription.setFrequency(pAlertDescriptor.getFrequency());
		}

		public void onAlertDeleted(ATriageMapAlertDescriptor pAlertDesc) {
			if (fLog.isDebugEnabled()) {
				fLog.debug("Base Alert Config Deleted: "
						+ pAlertDesc.getName());
			}

			// With the base alert gone, contributing alerts have nothing to roll up into, so they
			// are unsubscribed and the table is cleared.
			tearDownDependentListeners();
		}

		public void onAlertModified(ATriageMapAlertDescriptor pAlertDescOld,
				ATriageMapAlertDescriptor pAlertDescNew) {
			if (fLog.isDebugEnabled()) {
				fLog.debug("Base Alert Config Modified: "
						+ pAlertDescNew.getName());
			}

			// Old listeners are removed before rebuilding because put() with the same metric key
			// would replace the map entry. That would leave the earlier listener registered but
			// unreachable.
			tearDownDependentListeners();

			TriageMapAlertDescriptor baseAlertDesc = (TriageMapAlertDescriptor) pAlertDescNew;

			if (baseAlertDesc.isIndividuallyActive()) {
				addContributingAlertListeners(
						KContributingAlertMetrics
								.getMetrics(fSelectedEntityType), baseAlertDesc
								.isIncludeLocationAlertsToStatus()
								&& fSelectedRange.isLive());
			}

			// update the description
			fAlertDescription.setFrequency(pAlertDescNew.getFrequency());
		}

		public void tearDown() {
			// Dependent listeners go first, while fSelectedPrefix still names the entity they were
			// registered for.
			tearDownDependentListeners();

			try {
				if (fLog.isDebugEnabled()) {
					fLog
							.debug("Stopping Base Alert Config Listener for: "
									+ AppMapEntityAlertUtils
											.mmName(fSelectedPrefix));
				}

				fAlertConfigMgr
						.removeAlertListener(AppMapEntityAlertUtils
								.mmName(fSelectedPrefix), this);
			} catch (BadlyFormedNameException e) {
				fLog
						.error(fLocalizer
								.IStringLocalizer_getFormattedLocalizedString(
										"Triage_Map_Subscription_Error",
										new Object[] { fSelectedPrefix
												.toString() }));
			}
		}

		private void tearDownDependentListeners() {
			removeContributingAlertListeners();
		}

		/**
		 * For each metric it builds a Summary name and, if pIncludeProxyEntities is set, a
		 * Location name. A listener is stored only when addAlertListener returns true. For
		 * example, three metrics with proxies included give up to six map entries. A badly formed
		 * name stops the loop, and listeners added before it stay registered and in the map.
		 */
		public void addContributingAlertListeners(String[] pMetricsToMonitor,
				boolean pIncludeProxyEntities) {
			ContributingAlertConfigListener contribAlertListener;

			if (fLog.isDebugEnabled()) {
				fLog.debug("Adding Contributing Alert Listeners");
			}

			for (String metricName : pMetricsToMonitor) {
				contribAlertListener = new ContributingAlertConfigListener();

				try {
					String metric = AppMapEntityAlertUtils.mmName(
									fSelectedPrefix,
									MapEntityMetricGroupingDescriptor.MetricCategory.Summary, metricName);

					if (fAlertConfigMgr.addAlertListener(metric,
							contribAlertListener)) {
						if (fLog.isDebugEnabled()) {
							fLog.debug("\tAdded Listener for: " + metric
									+ " (Summary)");
						}

						fContributingAlertListeners.put(metric,
								contribAlertListener);
					}

				} catch (BadlyFormedNameException e) {
					e.printStackTrace();
					return;
				}

				if (pIncludeProxyEntities) {
					contribAlertListener = new ContributingAlertConfigListener();

					try {
						String metric = AppMapEntityAlertUtils.mmName(fSelectedPrefix,MapEntityMetricGroupingDescriptor.MetricCategory.Location, metricName);

						if (fAlertConfigMgr.addAlertListener(metric,
								contribAlertListener)) {
							if (fLog.isDebugEnabled()) {
								fLog.debug("\tAdded Listener for: " + metric
										+ " (Location)");
							}

							fContributingAlertListeners.put(metric,
									contribAlertListener);
						}

					} catch (BadlyFormedNameException e) {
						e.printStackTrace();
						return;
					}
				}

			}
		}

		/**
		 * Each contributing listener's status subscription is ended before it is unregistered, so
		 * no state updates reach the table afterward.
		 */
		public void removeContributingAlertListeners() {
			if (fLog.isDebugEnabled()) {
				fLog.debug("Removing Contributing Alert Listeners");
			}

			for (String metric : fContributingAlertListeners.keySet()) {
				ContributingAlertConfigListener contribAlertListener = fContributingAlertListeners
						.get(metric);

				contribAlertListener.unsubscribeStatus();
				fAlertConfigMgr.removeAlertListener(metric,
						contribAlertListener);
			}

			fContributingAlertListeners.clear();

			// Swing components are changed only on the event dispatch thread, so clearing the
			// table is queued there rather than done inline.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fAlertTable.removeAllAlerts();
				}
			});
		}
	}

	/**
	 * One instance watches one contributing metric name and holds at most one status subscription,
	 * for the alert it was last told about.
	 */
	private class ContributingAlertConfigListener implements
			ITriageMapAlertListener {
		ContributingAlertStateListener fStateListener = null;

		public ContributingAlertConfigListener() {
		}

		/**
		 * The new state listener replaces the field, and unsubscribeStatus later tears down only
		 * that one.
		 */
		private void subscribeStatus(TriageMapContributingAlertDescriptor alert) {
			fStateListener = new ContributingAlertStateListener();

			try {
				fAlertStatusMgr.subscribeTriageMapAlert(fSelectedPrefix, alert
						.getMapEntityMetricGroup().getMetricCategory(),
						alert.getMapEntityMetricGroup().getMetricAttrName(),
						fSelectedRange, fStateListener);
			} catch (BadlyFormedNameException e) {
				fLog.error(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Triage_Map_Subscription_Error",
						new Object[] { fSelectedPrefix.toString() }));
			}
		}

		private void unsubscribeStatus() {
			if (fStateListener == null) {
				return;
			}

			fStateListener.tearDown();
			fStateListener = null;
		}

		public void onAlertCreated(final ATriageMapAlertDescriptor alert) {
			if (!alert.isIndividuallyActive()) {
				return;
			}

			// Ignores a callback that arrives after the base listener was stopped, so a stale
			// event cannot add a row back after the table was cleared.
			if (fBaseAlertConfigListener == null) {
				return;
			}

			if (fLog.isDebugEnabled()) {
				fLog.debug("Adding Cont. Alert To Table: "
						+ alert.getName());
			}

			final TriageMapContributingAlertDescriptor contribAlert = (TriageMapContributingAlertDescriptor) alert;

			// The row is added on the event dispatch thread, while the status subscription below
			// is made on the calling thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fAlertTable.addAlert(contribAlert);
				}
			});

			subscribeStatus((TriageMapContributingAlertDescriptor) alert);
		}

		public void onAlertDeleted(final ATriageMapAlertDescriptor pAlertDesc) {
			if (!pAlertDesc.isIndividuallyActive()) {
				return;
			}

			if (fLog.isDebugEnabled()) {
				fLog.debug("Removing Cont. Alert From Table: "
						+ pAlertDesc.getName());
			}

			// The status subscription is dropped before the row removal is queued, so later state
			// updates stop feeding a row that is going away.
			unsubscribeStatus();

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fAlertTable
							.removeAlert((TriageMapContributingAlertDescriptor) pAlertDesc);
				}
			});
		}

		/**
		 * A modification is handled as a remove followed by an add only if still active. Removal
		 * uses the new descriptor, so a deactivated alert just disappears from the table.
		 */
		public void onAlertModified(ATriageMapAlertDescriptor pAlertDescOld,
				ATriageMapAlertDescriptor pAlertDescNew) {
			final TriageMapContributingAlertDescriptor contribAlertDesc = (TriageMapContributingAlertDescriptor) pAlertDescNew;

			if (fLog.isDebugEnabled()) {
				fLog.debug("*Removing Cont. Alert From Table: "
						+ pAlertDescNew.getName());
			}

			unsubscribeStatus();

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fAlertTable.removeAlert(contribAlertDesc);
				}
			});

			if (pAlertDescNew.isIndividuallyActive()) {
				if (fLog.isDebugEnabled()) {
					fLog.debug("*Adding Cont. Alert To Table: "
							+ pAlertDescNew.getName());
				}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						fAlertTable.addAlert(contribAlertDesc);
					}
				});

				subscribeStatus((TriageMapContributingAlertDescriptor) pAlertDescNew);
			}
		}
	}

	/**
	 * The status manager reports levels keyed by time range. Each entry is forwarded to the table
	 * by the alert name it carries.
	 */
	private class ContributingAlertStateListener extends
			ATriageMapAlertStateListener {
		public void alertStateChanged(
				Map<MapEntityAlertTimeRange, Integer> pLevelMapping) {
			for (MapEntityAlertTimeRange alert : pLevelMapping.keySet()) {
				fAlertTable.updateAlert(alert.getAlertName(), pLevelMapping
						.get(alert));
			}
		}
	}
}
