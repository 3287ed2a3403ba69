/*
 * Metric processor callback that sorts each incoming datum into a set keyed by its metric prefix,
 * writing directly into the map supplied by the caller. Absent values and string values are
 * dropped.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.metricdata;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Process and arrange each value coming in under its respective prefix for later use.
 */
public class MetricDataProcessor implements ITimeslicedResultSet.IMetricProcessor {
	/**
	 * Owned by the caller and filled in place; this class never clears it.
	 */
	private HashMap<MetricPrefix,HashSet<MetricData>> fMetricData;

	public MetricDataProcessor(HashMap<MetricPrefix,HashSet<MetricData>> metricDataRearranged) {
		fMetricData = metricDataRearranged;
	}

	@Override
	public void processMetric(MetricData datum) throws IncompatibleTypesException {
		arrangeMetricData(datum);
	}
	
	private void arrangeMetricData(MetricData datum) { 
		// absent values and string values are skipped
		if (datum.getDataValue().dataIsAbsent() || datum.getDataValue() instanceof StringTimeslicedValue) {
			return;
		}
		
		// The key combines the agent name with the metric's agent prefix, so every metric under
		// the same agent and resource path lands in one set.
		MetricPrefix mp = MetricPrefix.getMetricPrefix(datum.getAgentName(), datum.getAgentMetric().getAgentMetricPrefix());
		HashSet<MetricData> metricDataSet = fMetricData.get(mp);
		
		// The set for a prefix is created the first time that prefix is seen.
		if (metricDataSet == null) {
			fMetricData.put(mp, metricDataSet = new HashSet<MetricData>());
		}
		
		// Because this is a HashSet, a datum equal to one already present is not added a second
		// time.
		metricDataSet.add(datum);
	}

}
