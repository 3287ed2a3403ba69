/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

/**
 * One series of a data view: its style, and its points as the view's data source gives them.
 */
public class ChartDataViewSeries
{
	private final ChartDataView fView;

	private JCChartStyle fStyle;

	private boolean fVisible = true;

	private String fLabel;

	ChartDataViewSeries(ChartDataView view, JCChartStyle style)
	{
		fView = view;
		fStyle = style;
	}

	public ChartDataView getParent()
	{
		return fView;
	}

	public JCChartStyle getStyle()
	{
		return fStyle;
	}

	public void setStyle(JCChartStyle style)
	{
		fStyle = style;
		fView.changed();
	}

	public boolean isVisible()
	{
		return fVisible;
	}

	public void setVisible(boolean visible)
	{
		fVisible = visible;
		fView.changed();
	}

	public String getLabel()
	{
		return fLabel != null ? fLabel : fView.getSeriesLabel(fView.indexOf(this));
	}

	public void setLabel(String label)
	{
		fLabel = label;
	}

	/**
	 * @return the index of the first point
	 */
	public int getFirstPoint()
	{
		return 0;
	}

	/**
	 * @return the index of the last point (-1 when there is none)
	 */
	public int getLastPoint()
	{
		return getY().length - 1;
	}

	public double[] getX()
	{
		return fView.getXValues(fView.indexOf(this));
	}

	public double[] getY()
	{
		return fView.getYValues(fView.indexOf(this));
	}

	public double getX(int point)
	{
		double[] x = getX();
		return point >= 0 && point < x.length ? x[point] : fView.getHoleValue();
	}

	public double getY(int point)
	{
		double[] y = getY();
		return point >= 0 && point < y.length ? y[point] : fView.getHoleValue();
	}
}
