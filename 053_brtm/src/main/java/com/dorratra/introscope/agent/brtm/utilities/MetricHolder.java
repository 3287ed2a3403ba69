/*
 * Carries a metric name, its value as a string and an integer accumulator type; all three are set
 * once in the constructor and only read afterward.
 */
package com.dorratra.introscope.agent.brtm.utilities;

public class MetricHolder
{
	private String metricName;
	private String metricValue;
	private int accumulatorType;
	
	public MetricHolder(String name, String value, int accType)
	{
		metricName = name;
		metricValue = value;
		accumulatorType = accType;
	}
	
	public String getMetricName()
	{
		return metricName;
	}
	
	public String getMetricValue()
	{
		return metricValue;
	}
	
	public int getAccumulatorType()
	{
		return accumulatorType;
	}
}
