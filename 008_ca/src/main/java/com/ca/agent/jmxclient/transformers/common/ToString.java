/*
 * Converts any metric value to its string form with String.valueOf, so null becomes "null", and
 * validation accepts every value.
 */
package com.ca.agent.jmxclient.transformers.common;

import com.ca.apm.agent.jmxclient.metrics.MetricValueTransformer;

import java.util.Map;

public class ToString implements MetricValueTransformer<Object, String>
{
	@Override
	public String transform(Object value, Map valueDescriptor)
	{
		return String.valueOf(value);
	}

	@Override
	public boolean validate(Object value)
	{
		return true;
	}
}
