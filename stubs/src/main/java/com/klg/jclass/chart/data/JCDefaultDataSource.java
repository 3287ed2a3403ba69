/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart.data;

import com.klg.jclass.chart.ChartDataManageable;
import com.klg.jclass.chart.ChartDataManager;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.ChartDataSupport;

/**
 * Data held in arrays: per series the x values (null for the point indexes) and the y values, the
 * points' and the series' labels, and a name.
 */
public class JCDefaultDataSource implements ChartDataModel, ChartDataManageable
{
	private final ChartDataSupport fDataSupport = new ChartDataSupport();

	private double[][] fX;

	private double[][] fY;

	private String[] fPointLabels;

	private String[] fSeriesLabels;

	private String fName;

	public JCDefaultDataSource(double[][] x, double[][] y, String[] pointLabels, String[] seriesLabels, String name)
	{
		fX = x;
		fY = y;
		fPointLabels = pointLabels;
		fSeriesLabels = seriesLabels;
		fName = name;
	}

	public void setData(double[][] x, double[][] y)
	{
		fX = x;
		fY = y;
		fDataSupport.fireChartDataEvent(1, -1, -1);
	}

	public void setSeriesLabels(String[] seriesLabels)
	{
		fSeriesLabels = seriesLabels;
		fDataSupport.fireChartDataEvent(1, -1, -1);
	}

	public String getSeriesLabel(int index)
	{
		return fSeriesLabels != null && index >= 0 && index < fSeriesLabels.length ? fSeriesLabels[index] : null;
	}

	public String[] getPointLabels()
	{
		return fPointLabels;
	}

	public String getName()
	{
		return fName;
	}

	public double[] getXSeries(int index)
	{
		if (fX == null || fX.length == 0)
		{
			return null;
		}
		return fX[Math.min(index, fX.length - 1)];
	}

	public double[] getYSeries(int index)
	{
		return fY == null || index >= fY.length ? new double[0] : fY[index];
	}

	public int getNumSeries()
	{
		return fY == null ? 0 : fY.length;
	}

	public ChartDataManager getChartDataManager()
	{
		return fDataSupport;
	}
}
