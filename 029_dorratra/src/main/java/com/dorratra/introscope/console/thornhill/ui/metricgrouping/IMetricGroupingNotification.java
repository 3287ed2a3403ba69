/*
 * Receives arrays of metrics that were added to or removed from a metric grouping.
 */
package com.dorratra.introscope.console.thornhill.ui.metricgrouping;

import com.dorratra.introscope.spec.metric.Metric;

public interface IMetricGroupingNotification
{
	public void IMetricGroupingNotification_metricsAdded(final Metric[] metrics);
	
	public void IMetricGroupingNotification_metricsRemoved(final Metric[] metrics);
}
