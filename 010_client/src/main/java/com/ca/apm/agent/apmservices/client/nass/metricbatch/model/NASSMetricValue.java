package com.ca.apm.agent.apmservices.client.nass.metricbatch.model;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * 
 * Util class which defines value type for Metric data
 * 
 *
 */
public final class NASSMetricValue {
	
	/**
	 * Constructor
	 */
	private NASSMetricValue(){}
	
	/**
	 * map Metric data value type.
	 * If error while converting return the String otherwise double
	 * @param type
	 * @param value
	 * @param logger
	 * @return Object
	 */
	public static Object getMetricValue(String type,String value,IModuleFeedbackChannel logger){
		Object val = value;
		try {
			// String types keep the raw text. A null type, a null value or bad number text is
			// caught and logged, and the original string is returned.
			if (!type.matches("StringConstant|StringEvent")) {
				val = Double.parseDouble(value);
			}
		} catch (Exception e) {
			logger.error("Proceed with String as Converting type error is: " + e.getMessage()
					+ " for type: " + " " + type + " value: " + value);
		}
		return val;
	}
	

}
