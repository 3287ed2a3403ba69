/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

/**
 * Listens to a chart: each paint, and each change the user makes (zoom, translate).
 */
public interface JCChartListener
{
	public void paintChart(JCChart chart);

	public void changeChart(JCChartEvent e);
}
