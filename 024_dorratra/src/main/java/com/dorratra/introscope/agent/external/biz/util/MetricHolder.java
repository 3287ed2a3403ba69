/*
 * Immutable holder that pairs a metric name with its value as text and an accumulator type code,
 * all fixed in the constructor.
 */
package com.dorratra.introscope.agent.external.biz.util;

public class MetricHolder {
	
	private String metricName; // example: foo|bar:Foo1:AggregatorName
	private String metricValue;
	private int accumulatorType;
	public MetricHolder(String name, String value, int type) {
		this.metricName = name;
		this.metricValue = value;
		this.accumulatorType = type;
	}
	
	public String getMetricName() {
		return metricName;
	}
	public String getMetricValue() {
		return metricValue;
	}
	public int getAccumulatorType() {
		return accumulatorType;
	}
}
