/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * The time series annotations of an x axis: markers at the values of each series, drawn in a strip
 * along the axis.
 */
public class TimeSeriesDataView implements ChartDataListener
{
	private final JCAxis fAxis;

	private Object fDataSource;

	private final List<TimeSeriesDataViewSeries> fSeries = new ArrayList<TimeSeriesDataViewSeries>();

	TimeSeriesDataView(JCAxis axis)
	{
		fAxis = axis;
	}

	public JCAxis getAxis()
	{
		return fAxis;
	}

	public Object getDataSource()
	{
		return fDataSource;
	}

	public void setDataSource(Object dataSource)
	{
		if (fDataSource instanceof TimeSeriesDataManageable && ((TimeSeriesDataManageable) fDataSource).getTimeSeriesDataManager() != null)
		{
			((TimeSeriesDataManageable) fDataSource).getTimeSeriesDataManager().removeChartDataListener(this);
		}
		fDataSource = dataSource;
		if (fDataSource instanceof TimeSeriesDataManageable && ((TimeSeriesDataManageable) fDataSource).getTimeSeriesDataManager() != null)
		{
			((TimeSeriesDataManageable) fDataSource).getTimeSeriesDataManager().addChartDataListener(this);
		}
		changed();
	}

	public void chartDataChange(ChartDataEvent e)
	{
		changed();
	}

	public int getNumSeries()
	{
		return fSeries.size();
	}

	public TimeSeriesDataViewSeries getSeries(int index)
	{
		return index >= 0 && index < fSeries.size() ? fSeries.get(index) : null;
	}

	public TimeSeriesDataViewSeries addSeries(int index)
	{
		TimeSeriesDataViewSeries series = new TimeSeriesDataViewSeries(this, JCChartStyle.makeDefault(index));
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

	public void setChartStyle(int index, JCChartStyle style)
	{
		TimeSeriesDataViewSeries series = getSeries(index);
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

	public JCChartStyle getChartStyle(int index)
	{
		TimeSeriesDataViewSeries series = getSeries(index);
		return series == null ? null : series.getStyle();
	}

	int indexOf(TimeSeriesDataViewSeries series)
	{
		return fSeries.indexOf(series);
	}

	double[] getValues(int index)
	{
		if (!(fDataSource instanceof TimeSeriesDataModel))
		{
			return new double[0];
		}
		TimeSeriesDataModel model = (TimeSeriesDataModel) fDataSource;
		if (index < 0 || index >= model.getNumTimeSeries())
		{
			return new double[0];
		}
		double[] values = model.getTimeSeriesValues(index);
		return values == null ? new double[0] : values;
	}

	void changed()
	{
		fAxis.repaintChart();
	}
}
