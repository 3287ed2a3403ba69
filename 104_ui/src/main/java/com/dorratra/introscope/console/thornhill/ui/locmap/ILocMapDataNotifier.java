package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Notifies the location map views about metric updates
 */
public interface ILocMapDataNotifier {

	/**
	 * Sends measurement data to the data pane for processing
	 * @param agentName Identifies the agent from which the measurement is coming
	 * @param metricData Data to be handled by the data pane
	 */	
	void updateMetricData(String agentName, HashMap<MetricPrefix, HashSet<MetricData>> metricData);

	/**
	 * Sends measurement data to the data pane for processing
	 * @param agentName Identifies the agent from which the measurement is coming
	 * @param metricData Data to be handled by the data pane
	 */	
	void updateResourceAlertMetricData(String agentName, HashMap<MetricPrefix, HashSet<MetricData>> metricData);
}
