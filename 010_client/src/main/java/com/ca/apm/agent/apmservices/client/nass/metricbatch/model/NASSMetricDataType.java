/*
 * Maps a type name from a metric request to an int metric type code taken from MetricTypes, for
 * use when building the metric to register. Matching is exact and case-sensitive, through a chain
 * of equals checks tested in order.
 */
package com.ca.apm.agent.apmservices.client.nass.metricbatch.model;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.MetricTypes;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * 
 * Util class which defines Metric Type for Metric data
 * 
 *
 */
public final class NASSMetricDataType {
	
	/**
	 * Private constructor
	 */
	private NASSMetricDataType(){}
	
	/**
	 * Map metric
	 * @param type
	 * @param logger
	 * @return mappedMetricType
	 */
	public static int getMetricType(String type, IModuleFeedbackChannel logger) {
		// Fallback returned when no name matches, including a null type, because equals on a
		// literal gives false for null.
		int metricType = 2;
		if ("PerIntervalCounter".equals(type)) {
			metricType = MetricTypes.kLongIntervalCounter;
		} else if ("IntCounter".equals(type)) {
			// For example, IntCounter yields 0x0100 | 0x1, which is 257.
			metricType = MetricTypes.kIntegerFluctuatingCounter;
		} else if ("LongCounter".equals(type)) {
			metricType = MetricTypes.kLongFluctuatingCounter;
		} else if ("IntAverage".equals(type)) {
			metricType = MetricTypes.kIntegerDuration;
		} else if ("LongAverage".equals(type)) {
			metricType = MetricTypes.kLongDuration;
		} else if ("IntRate".equals(type)) {
			// IntRate gets the long fluctuating counter code, the same as LongCounter.
			metricType = MetricTypes.kLongFluctuatingCounter;
		} else if ("TimeStamp".equals(type)) {
			metricType = MetricTypes.kLongTimestamp;
		} else if ("StringEvent".equals(type)) {
			metricType = MetricTypes.kStringIndividualEvents;
		}
		/*Constant related values*/
		else if ("IntConstant".equals(type)) {
			metricType = MetricTypes.kIntegerConstant;
		} else if ("LongConstant".equals(type)) {
			metricType = MetricTypes.kLongConstant;
		} else if ("IntPercentage".equals(type)) {
			metricType = MetricTypes.kIntegerPercentage;
		} else if ("LongTimeStampConstant".equals(type)) {
			metricType = MetricTypes.kLongTimestampConstant;
		} else if ("StringConstant".equals(type)) {
			metricType = MetricTypes.kStringConstant;
		} else if ("StringEvent".equals(type)) {
			metricType = MetricTypes.kStringIndividualEvents;
		}else {
			// Unknown names are only logged; the method still returns the fallback rather than
			// throwing.
			logger.error("Not found APMIA-EM metric type mapping for" +
					".equals(type)){ "+type);
		}
		return metricType;

	}

}
