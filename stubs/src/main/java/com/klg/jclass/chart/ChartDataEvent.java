/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.util.EventObject;

/**
 * A change of the data of a model: its type, the series and the point changed (-1 for all).
 */
public class ChartDataEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final int fType;

	private final int fSeriesIndex;

	private final int fPointIndex;

	public ChartDataEvent(Object source, int type, int seriesIndex, int pointIndex)
	{
		super(source);
		fType = type;
		fSeriesIndex = seriesIndex;
		fPointIndex = pointIndex;
	}

	public int getType()
	{
		return fType;
	}

	public int getSeriesIndex()
	{
		return fSeriesIndex;
	}

	public int getPointIndex()
	{
		return fPointIndex;
	}
}
