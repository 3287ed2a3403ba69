/*
 * Receives a timesliced result set, groups its values by metric prefix with a MetricDataProcessor,
 * and hands the grouped map to the notifier under this instance's component name. A new map is
 * built for each result set, and the notifier is called even when processing fails.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.metricdata;

import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapDataNotifier;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.HashMap;
import java.util.HashSet;

/**
 * All metric data sent from MetricDataManager is handled here.
 */
public class MetricDataNotification extends AMetricDataNotification {
	private TypeViewerHelper fHelper;
	private IModuleFeedbackChannel fLog;
	private ILocMapDataNotifier fNotifier;
	/**
	 * Sent with every update so the notifier can tell which component the data belongs to.
	 */
	private String fComponentName;

	public MetricDataNotification(TypeViewerHelper helper, ILocMapDataNotifier notifier, String componentName) {
		fHelper = helper;
		fLog = fHelper.getFeedback();
		fNotifier = notifier;
		fComponentName = componentName;
	}
	
	public void handleData(ITimeslicedResultSet incomingData) {
		fLog.debug(Messages.getString("LocMap.MetricDataNotification.ResultSetStart", incomingData.getCount()));
		// A fresh map per result set keeps each update separate; this class does not touch the map
		// again after handing it to the notifier.
		HashMap<MetricPrefix,HashSet<MetricData>> metricDataRearranged = new HashMap<MetricPrefix,HashSet<MetricData>>();

		try {
			MetricDataProcessor metricDataProcessor = new MetricDataProcessor(metricDataRearranged);
			// processMetrics calls the processor once per datum, and the processor fills the map
			// in place.
			incomingData.processMetrics(metricDataProcessor);
			
		} catch (IncompatibleTypesException e) {
			fLog.error(Messages.getString("LocMap.MetricDataNotification.ErrorProcessingQueryResults"), e);
			
		} finally {
			fLog.debug(Messages.getString("LocMap.MetricDataNotification.ResultSetFinish"));
			// Because this runs in finally, an IncompatibleTypesException still produces an
			// update, carrying whatever was grouped before the failure, possibly nothing.
			fNotifier.updateMetricData(fComponentName, metricDataRearranged);
		}
	}

}
