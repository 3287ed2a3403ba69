/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

/**
 * Tells the views of a data model that its data changed.
 */
public interface ChartDataManager
{
	public void addChartDataListener(ChartDataListener listener);

	public void removeChartDataListener(ChartDataListener listener);
}
