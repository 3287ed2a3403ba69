package com.dorratra.introscope.agent.trace;

/**
 * Notified by a tracer factory each time it formats a metric name.
 */
public interface IMetricNameFormatListener
{
	/**
	 * @param nameParameter the name as given to the tracer.
	 * @param result the formatted name.
	 */
	public void notifyFormatting(String nameParameter, String result);
}
