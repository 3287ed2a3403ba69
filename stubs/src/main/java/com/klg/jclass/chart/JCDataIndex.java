/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

/**
 * A point of a data view: its series and index, and (from a pick) its distance from where the user
 * pointed, in pixels.
 */
public class JCDataIndex
{
	private final ChartDataView fDataView;

	private final ChartDataViewSeries fSeries;

	private final int fSeriesIndex;

	private final int fPoint;

	private int fDistance;

	public JCDataIndex(ChartDataView dataView, ChartDataViewSeries series, int seriesIndex, int point)
	{
		this(dataView, series, seriesIndex, point, 0);
	}

	public JCDataIndex(ChartDataView dataView, ChartDataViewSeries series, int seriesIndex, int point, int distance)
	{
		fDataView = dataView;
		fSeries = series;
		fSeriesIndex = seriesIndex;
		fPoint = point;
		fDistance = distance;
	}

	public ChartDataView getDataView()
	{
		return fDataView;
	}

	public ChartDataViewSeries getSeries()
	{
		return fSeries;
	}

	public int getSeriesIndex()
	{
		return fSeriesIndex;
	}

	public int getPoint()
	{
		return fPoint;
	}

	public int getDistance()
	{
		return fDistance;
	}
}
