/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

/**
 * One series of the time series annotations of an axis: its style and its values.
 */
public class TimeSeriesDataViewSeries
{
	private final TimeSeriesDataView fView;

	private JCChartStyle fStyle;

	TimeSeriesDataViewSeries(TimeSeriesDataView view, JCChartStyle style)
	{
		fView = view;
		fStyle = style;
	}

	public TimeSeriesDataView getParent()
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

	public double[] getValues()
	{
		return fView.getValues(fView.indexOf(this));
	}

	/**
	 * @return the value of the point, or NaN
	 */
	public double getValue(int point)
	{
		double[] values = getValues();
		return point >= 0 && point < values.length ? values[point] : Double.NaN;
	}
}
