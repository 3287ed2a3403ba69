/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of series of a chart, drawn one way (its chart type: 0 plot, 6 hi-lo-open-close, 11 pie)
 * against its axes, from its data source. It holds a series (with a style) for each series of the
 * source.
 */
public class ChartDataView implements ChartDataListener
{
	public static final int PLOT = 0;

	public static final int HILO_OPEN_CLOSE = 6;

	public static final int PIE = 11;

	private final JCChart fChart;

	private int fChartType;

	private Object fDataSource;

	private final List<ChartDataViewSeries> fSeries = new ArrayList<ChartDataViewSeries>();

	private double fHoleValue = Double.MAX_VALUE;

	private boolean fFastUpdate;

	private boolean fVisible = true;

	private JCAxis fXAxis;

	private JCAxis fYAxis;

	private JCHLOCChartFormat fHLOCFormat;

	private JCPieChartFormat fPieFormat;

	ChartDataView(JCChart chart, int chartType)
	{
		fChart = chart;
		fChartType = chartType;
	}

	public JCChart getParent()
	{
		return fChart;
	}

	public int getChartType()
	{
		return fChartType;
	}

	public void setChartType(int chartType)
	{
		fChartType = chartType;
		changed();
	}

	/**
	 * @return the format of the view's chart type (JCHLOCChartFormat, JCPieChartFormat), or null for
	 *         types without one
	 */
	public Object getChartFormat()
	{
		return getChartFormat(fChartType);
	}

	public Object getChartFormat(int chartType)
	{
		if (chartType == HILO_OPEN_CLOSE || chartType == 7)
		{
			if (fHLOCFormat == null)
			{
				fHLOCFormat = new JCHLOCChartFormat();
			}
			return fHLOCFormat;
		}
		if (chartType == PIE)
		{
			if (fPieFormat == null)
			{
				fPieFormat = new JCPieChartFormat();
			}
			return fPieFormat;
		}
		return null;
	}

	public Object getDataSource()
	{
		return fDataSource;
	}

	/**
	 * @param dataSource a ChartDataModel; when it is ChartDataManageable the view redraws on its
	 *            changes
	 */
	public void setDataSource(Object dataSource)
	{
		if (fDataSource instanceof ChartDataManageable && ((ChartDataManageable) fDataSource).getChartDataManager() != null)
		{
			((ChartDataManageable) fDataSource).getChartDataManager().removeChartDataListener(this);
		}
		fDataSource = dataSource;
		if (fDataSource instanceof ChartDataManageable && ((ChartDataManageable) fDataSource).getChartDataManager() != null)
		{
			((ChartDataManageable) fDataSource).getChartDataManager().addChartDataListener(this);
		}
		syncSeries();
		changed();
	}

	public void chartDataChange(ChartDataEvent e)
	{
		syncSeries();
		changed();
	}

	private ChartDataModel model()
	{
		return fDataSource instanceof ChartDataModel ? (ChartDataModel) fDataSource : null;
	}

	/**
	 * Adds series (with default styles) until there is one for each series of the source.
	 */
	private void syncSeries()
	{
		ChartDataModel model = model();
		int count = model == null ? 0 : model.getNumSeries();
		while (fSeries.size() < count)
		{
			fSeries.add(new ChartDataViewSeries(this, JCChartStyle.makeDefault(fSeries.size())));
		}
	}

	public int getNumSeries()
	{
		return fSeries.size();
	}

	public ChartDataViewSeries getSeries(int index)
	{
		return index >= 0 && index < fSeries.size() ? fSeries.get(index) : null;
	}

	public ChartDataViewSeries[] getSeries()
	{
		return fSeries.toArray(new ChartDataViewSeries[fSeries.size()]);
	}

	public ChartDataViewSeries addSeries(int index)
	{
		ChartDataViewSeries series = new ChartDataViewSeries(this, JCChartStyle.makeDefault(index));
		fSeries.add(Math.max(0, Math.min(index, fSeries.size())), series);
		changed();
		return series;
	}

	public void removeSeries(int index)
	{
		if (index >= 0 && index < fSeries.size())
		{
			fSeries.remove(index);
			changed();
		}
	}

	int indexOf(ChartDataViewSeries series)
	{
		return fSeries.indexOf(series);
	}

	public void setChartStyle(int index, JCChartStyle style)
	{
		ChartDataViewSeries series = getSeries(index);
		if (series != null)
		{
			series.setStyle(style);
		}
	}

	/**
	 * Sets the styles of the series, in order (a style for each series there is).
	 */
	public void setChartStyle(List styles)
	{
		for (int i = 0; i < styles.size() && i < getNumSeries(); i++)
		{
			setChartStyle(i, (JCChartStyle) styles.get(i));
		}
	}

	/**
	 * @param pickType how the distance is measured; the nearest point by x and y is taken
	 * @return the data point of this view drawn nearest the pixel
	 */
	public JCDataIndex coordToDataIndex(int x, int y, int pickType)
	{
		return getParent().pick(new java.awt.Point(x, y), this);
	}

	public JCChartStyle getChartStyle(int index)
	{
		ChartDataViewSeries series = getSeries(index);
		return series == null ? null : series.getStyle();
	}

	double[] getXValues(int index)
	{
		ChartDataModel model = model();
		if (model == null || index < 0 || index >= model.getNumSeries())
		{
			return new double[0];
		}
		double[] x = model.getXSeries(index);
		if (x == null)
		{
			double[] y = getYValues(index);
			x = new double[y.length];
			for (int i = 0; i < x.length; i++)
			{
				x[i] = i;
			}
		}
		return x;
	}

	double[] getYValues(int index)
	{
		ChartDataModel model = model();
		if (model == null || index < 0 || index >= model.getNumSeries())
		{
			return new double[0];
		}
		double[] y = model.getYSeries(index);
		return y == null ? new double[0] : y;
	}

	String getSeriesLabel(int index)
	{
		if (fDataSource instanceof com.klg.jclass.chart.data.JCDefaultDataSource)
		{
			return ((com.klg.jclass.chart.data.JCDefaultDataSource) fDataSource).getSeriesLabel(index);
		}
		return null;
	}

	public double getHoleValue()
	{
		return fHoleValue;
	}

	public void setHoleValue(double holeValue)
	{
		fHoleValue = holeValue;
	}

	boolean isHole(double value)
	{
		return value == fHoleValue || Double.isNaN(value) || Double.isInfinite(value);
	}

	public boolean getFastUpdate()
	{
		return fFastUpdate;
	}

	public void setFastUpdate(boolean fastUpdate)
	{
		fFastUpdate = fastUpdate;
	}

	public boolean isVisible()
	{
		return fVisible;
	}

	public void setVisible(boolean visible)
	{
		fVisible = visible;
		changed();
	}

	/**
	 * @return the place of this view in its chart's drawing order (its index)
	 */
	public int getDrawingOrder()
	{
		return fChart.indexOfDataView(this);
	}

	public JCAxis getXAxis()
	{
		return fXAxis != null ? fXAxis : fChart.getChartArea().getXAxis(0);
	}

	public void setXAxis(JCAxis axis)
	{
		fXAxis = axis;
		changed();
	}

	public JCAxis getYAxis()
	{
		return fYAxis != null ? fYAxis : fChart.getChartArea().getYAxis(0);
	}

	public void setYAxis(JCAxis axis)
	{
		fYAxis = axis;
		changed();
	}

	void changed()
	{
		fChart.getChartArea().repaint();
	}
}
