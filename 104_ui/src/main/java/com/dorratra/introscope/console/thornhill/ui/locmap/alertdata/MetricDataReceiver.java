/*
 * Receives timesliced metric results and passes them to the location alert manager, grouped by
 * metric prefix. Both handleData forms route into the array form, which moves the work onto the
 * helper's asynchronous executor. There each result set is regrouped and handed to the manager in
 * its own setMetricData call. Absent values and string values are left out.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.alertdata;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;

import java.util.HashMap;
import java.util.HashSet;

public class MetricDataReceiver extends AMetricDataNotification {

	private final LocationAlertManager fMetricDataManager;
	private final TypeViewerHelper fTypeViewerHelper;
	private final Object fLock = new Object();

	public MetricDataReceiver(TypeViewerHelper typeViewerHelper,
			LocationAlertManager listener, MetricDataQuery query) {
		this.fTypeViewerHelper = typeViewerHelper;
		this.fMetricDataManager = listener;
	}

	public void handleData(final ITimeslicedResultSet incomingData) {
		// A single result set is wrapped in a one-element array so that both callbacks share one
		// path.
		this.handleData(new ITimeslicedResultSet[] { incomingData });
	}

	public void handleData(final ITimeslicedResultSet[] incomingData) {

		// collect incoming Data
		try {
			this.fTypeViewerHelper.executeAsync(new Runnable() {
				public void run() {
					LocationAlertManager dataManager;
					// The manager is read under the lock, and the null check returns early, so
					// nothing is delivered when the receiver was built with a null manager.
					synchronized (fLock) {
						dataManager = MetricDataReceiver.this.fMetricDataManager;
					}
					if (dataManager == null) {
						return;
					}
					// Result sets are not merged: three result sets give three separate maps and
					// three setMetricData calls, in array order.
					for (int resultSet = 0; resultSet < incomingData.length; resultSet++) {
						ITimeslicedResultSet timeslice = incomingData[resultSet];
						dataManager.setMetricData(arrangeMetricData(timeslice));
					}

				}
			});
		} catch (InterruptedException e1) {
			// An interrupted hand-off is reported to feedback instead of being thrown back to the
			// caller.
			fTypeViewerHelper.getFeedback().error(e1);
		}

	}

	public void reportException(Exception e) {
		this.fTypeViewerHelper.getFeedback().error(e);
	}

	private HashMap<MetricPrefix, HashSet<MetricData>> arrangeMetricData(
			ITimeslicedResultSet timeslicedata) {
		HashMap<MetricPrefix, HashSet<MetricData>> metricDataRearranged = new HashMap<MetricPrefix, HashSet<MetricData>>();
		for (MetricData metricData : timeslicedata) {
			// Values with no data and string values are skipped, so only present, non-string
			// values reach the manager.
			if (metricData.getDataValue().dataIsAbsent()
					|| (metricData.getDataValue() instanceof StringTimeslicedValue))
				continue;
			// The key is built from the metric's agent name and agent metric prefix. Two metrics
			// under the same agent and prefix therefore give one map entry holding a set of two.
			MetricPrefix mp = com.dorratra.introscope.spec.metric.MetricPrefix
					.getMetricPrefix(metricData.getAgentName(), metricData
							.getAgentMetric().getAgentMetricPrefix());
			HashSet<MetricData> metricDataSet = metricDataRearranged.get(mp);
			if (metricDataSet == null) {
				metricDataSet = new HashSet<MetricData>();
				metricDataRearranged.put(mp, metricDataSet);
			}
			metricDataSet.add(metricData);
		}
		return metricDataRearranged;
	}

}
