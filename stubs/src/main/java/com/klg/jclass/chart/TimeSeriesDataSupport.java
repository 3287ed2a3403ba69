/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

/**
 * The data manager of a time series model: it tells the views listening of each change fired.
 */
public class TimeSeriesDataSupport extends ChartDataSupport implements TimeSeriesDataManager
{
	public void fireTimeSeriesDataEvent(int type, int series, int point)
	{
		fireChartDataEvent(type, series, point);
	}
}
