/*
 * Supplies, for each kind of contributing entity, the fixed list of metric names an alert can use,
 * plus short labels for those names. getMetrics picks a list by entity type, and
 * getMetricAbbreviation maps a full metric name to its label.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import java.util.HashMap;
import java.util.Map;

public class KContributingAlertMetrics {
		
    /**
     * Double-brace initialization fills an anonymous HashMap subclass once when the class loads.
     */
    private static final Map<String, String> kMetricAbbreviations = 
    	new HashMap<String, String>() {
	        {
	            put("Average Response Time (ms)", "R/T");
	            put("Concurrent Invocations", "Invocations");	            
	            put("Errors Per Interval", "Errors");
	            put("Responses Per Interval", "Responses");
	            put("Stall Count", "Stalls");
	            put("Total Defects Per Interval", "Defects");	            
	            put("Total Transactions Per Interval", "Transactions");	            	            	            
	        }
    	};	
		
	    private static final String[] kBTCMetrics = { "Average Response Time (ms)", "Concurrent Invocations", 
		"Errors Per Interval", "Responses Per Interval", "Stall Count" };
		
		private static final String[] kCEMetrics = { "Average Response Time (ms)", 
			"Total Defects Per Interval", "Total Transactions Per Interval" };
		
		private static final String[] kFrontendMetrics = { "Average Response Time (ms)", "Concurrent Invocations", 
			"Errors Per Interval", "Responses Per Interval", "Stall Count" };
		
		private static final String[] kBackendMetrics = { "Average Response Time (ms)", 
			"Errors Per Interval", "Responses Per Interval", "Stall Count" };
		
		/**
		 * The row order must match the indexes used in getMetrics: 0 business transaction
		 * component, 1 customer experience, 2 frontend, 3 backend.
		 */
		private static final String[][] kContributingMetrics = {kBTCMetrics, kCEMetrics, kFrontendMetrics, kBackendMetrics};
		
		private static final String[] kUndefinedType = {};

		/**
		 * Returns the shared static arrays themselves, so callers must not change their elements.
		 * Any other type gets an empty array.
		 */
		public static String[] getMetrics(EntityAlertEntityType type) {
			switch(type) {
			case BUSINESS_TXCOMP:
				return kContributingMetrics[0];
			case CUSTOMER_EXPERIENCE:
				return kContributingMetrics[1];
			case FRONTEND_HEALTH:
				return kContributingMetrics[2];
			case BACKEND:
				return kContributingMetrics[3];
			default: 
				return kUndefinedType;
			}
		}
		
		/**
		 * Returns null for a name without an abbreviation.
		 */
		public static String getMetricAbbreviation(String metricName) {
			return kMetricAbbreviations.get(metricName);
		}
}
