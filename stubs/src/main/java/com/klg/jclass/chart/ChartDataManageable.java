/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

/**
 * A data model that tells its views of its changes through a manager.
 */
public interface ChartDataManageable
{
	public ChartDataManager getChartDataManager();
}
