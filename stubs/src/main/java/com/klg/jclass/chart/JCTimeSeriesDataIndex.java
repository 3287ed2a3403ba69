/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

/**
 * A point of a time series annotation view, with its distance in pixels from where the user
 * pointed.
 */
public class JCTimeSeriesDataIndex
{
	private final TimeSeriesDataView fDataView;

	private final int fSeriesIndex;

	private final int fPoint;

	private final int fDistance;

	public JCTimeSeriesDataIndex(TimeSeriesDataView dataView, int seriesIndex, int point, int distance)
	{
		fDataView = dataView;
		fSeriesIndex = seriesIndex;
		fPoint = point;
		fDistance = distance;
	}

	public TimeSeriesDataView getDataView()
	{
		return fDataView;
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
