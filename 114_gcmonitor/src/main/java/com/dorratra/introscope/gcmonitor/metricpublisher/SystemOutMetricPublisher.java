/*
 * Publishes metrics by printing each one to standard output as a "name=value" line, with one
 * overload for each value type.
 */
package com.dorratra.introscope.gcmonitor.metricpublisher;

public class SystemOutMetricPublisher implements MetricPublisher {

	public void publish(String metricName, long value) {
		System.out.println(metricName + '=' + value);
	}

	public void publish(String metricName, String value) {
		System.out.println(metricName + '=' + value);
	}

	public void publish(String metricName, int value) {
		System.out.println(metricName + '=' + value);
	}

}
