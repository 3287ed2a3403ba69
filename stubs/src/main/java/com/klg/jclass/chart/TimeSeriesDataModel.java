/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

/**
 * The time series annotations of an x axis: per series, the x values at which it marks the axis.
 */
public interface TimeSeriesDataModel
{
	public int getNumTimeSeries();

	public double[] getTimeSeriesValues(int index);
}
