/*
 * Callback receiving either the updated MetricDataTableModel or the exception from a failed
 * update.
 */
package com.dorratra.introscope.console.thornhill.ui;

public interface IMetricDataTableModelListener
{
    public abstract void metricDataUpdated(MetricDataTableModel metricDataTableModel);
	public abstract void metricDataError(Exception exception);
}
