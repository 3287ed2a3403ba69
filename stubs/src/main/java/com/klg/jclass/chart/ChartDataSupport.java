/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data manager of a model: it tells the views listening of each change fired.
 */
public class ChartDataSupport implements ChartDataManager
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

	/**
	 * Tells the listeners of a change.
	 *
	 * @param type the kind of change (e.g. a point changed, the data reloaded)
	 * @param series the series changed, or -1
	 * @param point the point changed, or -1
	 */
	public void fireChartDataEvent(int type, int series, int point)
	{
		ChartDataEvent event = new ChartDataEvent(this, type, series, point);
		for (ChartDataListener listener : fListeners)
		{
			listener.chartDataChange(event);
		}
	}
}
