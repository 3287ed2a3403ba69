/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

/**
 * A view that redraws when its data model changes.
 */
public interface ChartDataListener
{
	public void chartDataChange(ChartDataEvent e);
}
