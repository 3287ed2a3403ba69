/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data manager of a time series model: it tells the views listening of each change fired.
 */
public class TimeSeriesDataSupport implements TimeSeriesDataManager
{
	private final List<ChartDataListener> fListeners = new CopyOnWriteArrayList<ChartDataListener>();

	public void addChartDataListener(ChartDataListener listener)
	{
		if (!fListeners.contains(listener))
		{
			fListeners.add(listener);
		}
	}

	public void removeChartDataListener(ChartDataListener listener)
	{
		fListeners.remove(listener);
	}

	public void fireTimeSeriesDataEvent(int type, int series, int point)
	{
		ChartDataEvent event = new ChartDataEvent(this, type, series, point);
		for (ChartDataListener listener : fListeners)
		{
			listener.chartDataChange(event);
		}
	}
}
