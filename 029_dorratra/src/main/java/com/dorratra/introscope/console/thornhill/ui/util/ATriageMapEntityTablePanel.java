/*
 * Shows triage-map data sources in a metric path table and keeps each row's alert status current.
 * A TriageMapAlertListener fills and updates the table model as data sources arrive, change or
 * leave. For each new source it subscribes an AppMapAlertStateListener to that source's alert
 * state, from now on. Alert callbacks are queued onto the Swing event thread, which pushes the new
 * status into every matching row, repaints the table and refreshes the parent picker's label.
 * tearDownMetricPathTablePanel releases all listeners that are still held.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.application.ATriageMapAlertStateListener;
import com.dorratra.introscope.console.thornhill.manager.application.MapEntityAlertTimeRange;
import com.dorratra.introscope.console.thornhill.manager.triagemapdatasource.ITriageMapDataSourceListener;
import com.dorratra.introscope.console.thornhill.ui.MetricPathTableModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.editor.DataPickerPanel;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

public class ATriageMapEntityTablePanel extends MetricPathTablePanel {

	private static final long serialVersionUID = -5786672519372525802L;

	private DataPickerPanel fParentPanel = null;
	/**
	 * Keyed by data source object, so adding the same source again reuses its listener instead of
	 * subscribing a second one; tearDownMetricPathTablePanel walks this map to release every
	 * listener still held.
	 */
	private Map<Object, AppMapAlertStateListener> fAlertStateListeners = null;

	public ATriageMapEntityTablePanel(DataPickerPanel parentPanel,
			IGenericServices genericServices, ThornhillUserInterface thornhillUI,
			boolean allowMultipleSelection, boolean showBusinessService, boolean allowSearch) {
		super(genericServices, thornhillUI, allowMultipleSelection, showBusinessService, allowSearch);
		fParentPanel = parentPanel;
		fAlertStateListeners = new HashMap<Object, AppMapAlertStateListener>();
	}
	
	/**
	 * Reacts to data-source events by updating its table model and managing the alert subscription
	 * for each source.
	 */
	protected class TriageMapAlertListener implements ITriageMapDataSourceListener {
		
		MetricPathTableModel fModel;
		
		public TriageMapAlertListener(MetricPathTableModel model) {
			fModel = model;
		}

		public void noticeDataSourcesAdded(Collection dataSources) {
			fModel.addDataSourcesToTableModel(dataSources);
			if (fPreSelection != null) {
				setPreSelectedDataSourceAsync();
			}
			// A source whose agent metric prefix is badly formed is skipped with a localized error
			// naming the source. Its listener has already been stored, so it is still torn down
			// with the panel.
			for (ThornhillMetricPath dataSource : (Collection<ThornhillMetricPath>)dataSources) {
				try {
					AppMapAlertStateListener listener = fAlertStateListeners.get(dataSource);
					if (listener == null) {
						listener = new AppMapAlertStateListener(fMetricPathTableModel);
						fAlertStateListeners.put(dataSource, listener);
					}
					// Subscribes with a query range running from now into the future, so only
					// current and coming alert states are reported.
					fAlertManager.subscribeTriageMapAlert(dataSource.getAgentMetricPrefix(),
							HistoricalQueryRange.getNowIntoTheFuture(), listener);
				} catch (BadlyFormedNameException e) {
					getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Triage_Map_Subscription_Error",dataSource.toString()));
				}
			}
		}

		public void noticeDataSourcesChanged(Collection dataSources) {
			fModel.modifyDataSources(dataSources);
		}

		public void noticeDataSourcesRemoved(Collection dataSources) {
			fModel.removeDataSourcesFromTableModel(dataSources);
			for (ThornhillMetricPath dataSource : (Collection<ThornhillMetricPath>)dataSources) {
				AppMapAlertStateListener alertStateListener = fAlertStateListeners.get(dataSource);
				alertStateListener.tearDown();
			}
		}
		
	}
	
	/**
	 * Forwards each alert-state change together with its table model, so that the update runs on
	 * the Swing event thread.
	 */
	protected class AppMapAlertStateListener extends ATriageMapAlertStateListener {

		MetricPathTableModel fModel = null;
		
		public AppMapAlertStateListener(MetricPathTableModel model) {
			fModel = model;
		}
		
		@Override
		public void alertStateChanged(Map<MapEntityAlertTimeRange, Integer> alertState) {
			notifyAlertStateChangeAsync(alertState, fModel);
		}
		
	}
	
	/**
	 * invokeLater queues the update on the Swing event thread, where table rows, repaint and the
	 * parent label must be changed.
	 */
	private void notifyAlertStateChangeAsync(final Map<MapEntityAlertTimeRange, Integer> applicationState, final MetricPathTableModel tableModel) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				notifyAlertStateChangeSync(applicationState, tableModel);
			}
		});
	}
	
	private void notifyAlertStateChangeSync(Map<MapEntityAlertTimeRange, Integer> alertState, MetricPathTableModel tableModel) {
		//
		// Sweep through the table entries and update their alert state
		//
		for (ThornhillMetricPath item : tableModel.getDataSources()) {

			// If the current table model item has a metric prefix matching that of
			// the metric prefix being recorded in the current alert update
			AgentMetricPrefix metricPrefix = item.getAgentMetricPrefix();

			// Checks every alert-state key against each row's prefix, so 3 rows and 2 keys take 6
			// comparisons. A row matched by several keys receives each status in turn.
			for (MapEntityAlertTimeRange entityRange : alertState.keySet()) {

				if (entityRange.getMetricPrefix().equals(metricPrefix)) {

					// Update its alert status
					item.noticeAlertStatusChanged(alertState.get(entityRange).intValue());
				}
			}
		}
		fTable.repaint();
		// Lets the parent picker redraw its current-choice label now that the status of the chosen
		// rows may have changed.
		fParentPanel.refreshCurrentChoiceLabel();
	}

	@Override
	public void tearDownMetricPathTablePanel() {
		super.tearDownMetricPathTablePanel();
		for (AppMapAlertStateListener listener : fAlertStateListeners.values()) {
			listener.tearDown();
		}
		// Emptying the map means a second teardown does not tear the same listeners down again.
		fAlertStateListeners.clear();
	}
	
}
