package com.dorratra.introscope.gcmonitor.metricpublisher;

/**
 * Receives the GC monitor's metric values, each under its full metric name.
 */
public interface MetricPublisher {

	public void publish(String metricName, long value);

	public void publish(String metricName, String value);

	public void publish(String metricName, int value);
}
