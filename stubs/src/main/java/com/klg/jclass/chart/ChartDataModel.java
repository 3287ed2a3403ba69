/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

/**
 * The data of a chart data view: per series, the x values and the y values.
 */
public interface ChartDataModel
{
	public double[] getXSeries(int index);

	public double[] getYSeries(int index);

	public int getNumSeries();
}
