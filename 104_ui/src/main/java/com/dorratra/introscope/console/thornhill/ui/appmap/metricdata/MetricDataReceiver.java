/*
 * Receives timesliced metric data from a running query and passes it to a MetricDataManager on the
 * helper's async thread. If map metrics are turned off by a persistent property, it closes the
 * manager's current query on the first data that arrives instead of forwarding anything.
 * Otherwise, each result set is regrouped into a map from metric prefix to that prefix's
 * MetricData, dropping values that are absent or string-valued. Setting the listener to null
 * detaches the receiver, because queued runs then return without doing anything.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.metricdata;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

//**************************************************************************
//deals with the disabling / enabling of map metrics
//**************************************************************************

public class MetricDataReceiver extends AMetricDataNotification {
	private final TypeViewerHelper fTypeViewerHelper;
	private MetricDataManager fMetricDataManager;
	private boolean fEnableMapMetrics;
	private final Object fLock = new Object();
	/**
	 * An agent name whose four parts all match anything. It stays null if building it throws
	 * BadlyFormedNameException.
	 */
	public static AgentName kMatchAnyAgent;

	private String fAppNode;
	private String fBusNode;

	static {
		try {
			kMatchAnyAgent = AgentName.getAgentName("(.*)", "(.*)", "(.*)", "(.*)");
		} catch (BadlyFormedNameException e) {
		}
	}

	public MetricDataReceiver(TypeViewerHelper typeViewerHelper, MetricDataManager listener, MetricDataQuery query) {
		fTypeViewerHelper = typeViewerHelper;
		fMetricDataManager = listener;

		// map metrics can be turned off through a persistent property
		fEnableMapMetrics = true;
		// Any value that Boolean.valueOf does not read as true turns map metrics off. "false" or
		// "no" turn them off, "TRUE " is trimmed and leaves them on, and a missing property also
		// leaves them on.
		Object enableMapMetrics = fTypeViewerHelper.getPreferencesManager().getPersistentProperties().get(
				"introscope.workstation.enable.map.metrics");
		if ((enableMapMetrics != null) && (Boolean.valueOf(enableMapMetrics.toString().trim()) == false)) {
			fEnableMapMetrics = false;
		}

		fAppNode = "By Frontend";
		fBusNode = "By Business Service";

	}

	public void handleData(ITimeslicedResultSet incomingData) {
		handleData(new ITimeslicedResultSet[] { incomingData });
	}

	/**
	 * All work goes to the helper's async executor. An interrupt during the hand-off is reported
	 * as an error, and that data is then not processed.
	 */
	public void handleData(final ITimeslicedResultSet[] incomingData) {
		try {
			fTypeViewerHelper.executeAsync(new Runnable() {
				public void run() {
					MetricDataManager dataManager;
					// The manager is read under fLock to match setListener, and the local copy is
					// used for the rest of the run.
					synchronized (fLock) {
						dataManager = fMetricDataManager;
					}
					if (dataManager == null) {
						return; // Already closed
					}
					// if metrics on map are disabled ...
					if (!fEnableMapMetrics) {
						// close current query
						dataManager.getDataQueryExecutor().closeCurrentQuery();
					} else {
						// Each result set is regrouped and delivered separately, so the manager
						// gets one setMetricData call for each element.
						for (int i = 0; i < incomingData.length; i++) {
							ITimeslicedResultSet timeslice = incomingData[i];
							dataManager.setMetricData(arrangeMetricData(timeslice));
						}
					}
				}
			});
		} catch (InterruptedException e) {
			fTypeViewerHelper.getFeedback().error(e);
		}
	}

	public void reportException(Exception e) {
		fTypeViewerHelper.getFeedback().error(e);
	}

	// ***************************************************************************************
	// utility method to arrange timeslicedata in hashmap of metric data sets
	// that has metricPrefix as key
	// ***************************************************************************************
	private HashMap<MetricPrefix, HashSet<MetricData>> arrangeMetricData(ITimeslicedResultSet timeslicedata) {
		// A new map is built for each call. Three metrics where two share an agent and agent
		// metric prefix give two keys, one of them holding a set of two.
		HashMap<MetricPrefix, HashSet<MetricData>> metricDataRearranged = new HashMap<MetricPrefix, HashSet<MetricData>>();
		Iterator<MetricData> iterator = timeslicedata.iterator();
		while (iterator.hasNext()) {
			MetricData metricData = iterator.next();
			// reject absent data
			if (metricData.getDataValue().dataIsAbsent() == false && (!(metricData.getDataValue() instanceof StringTimeslicedValue))) {
				// convert agent metric prefix to metric prefix
				MetricPrefix mp = MetricPrefix.getMetricPrefix(metricData.getAgentName(), metricData.getAgentMetric().getAgentMetricPrefix());
				// check if metricDataRearranged map contains a metric data set
				// for the metricPrefix of the current metricData
				HashSet<MetricData> metricDataSet = metricDataRearranged.get(mp);
				// Creates the set on first sight of a prefix and stores it in the map in the same
				// step.
				if (metricDataSet == null) {
					metricDataRearranged.put(mp, metricDataSet = new HashSet<MetricData>());
				}
				metricDataSet.add(metricData);
			} // end if
		} // end while

		return metricDataRearranged;

	}

	public MetricDataManager getListener() {
		return fMetricDataManager;
	}

	/**
	 * Passing null makes any handleData runs still queued return without touching the old manager.
	 */
	public void setListener(MetricDataManager listener) {
		synchronized (fLock) {
			fMetricDataManager = listener;
		}
	}
}
