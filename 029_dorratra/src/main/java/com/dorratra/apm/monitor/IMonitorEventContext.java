package com.dorratra.apm.monitor;

import com.dorratra.introscope.spec.metric.Metric;

/**
 * What a monitor event is about.
 */
public interface IMonitorEventContext
{
	/**
	 * @return the metric the event is about
	 */
	public Metric metric();
}
