package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * Computes a metric name from the data of a traced call only when it is needed, at the start of
 * the trace.
 */
public interface LazyMetricNameProvider
{
	/**
	 * @param data the data of the traced call
	 * @return the metric name for that call
	 */
	public String getMetricName(IStackElement data);
}
