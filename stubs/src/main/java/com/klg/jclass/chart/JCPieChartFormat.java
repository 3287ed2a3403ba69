/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.awt.Color;

/**
 * How a pie is drawn: each series is a slice of its first y value; slices under the threshold
 * (method 0: percent of the whole) are put together in one slice named by the other label; the
 * slices are sorted by size when the sort order is 0 (descending).
 */
public class JCPieChartFormat
{
	private String fOtherLabel = "Other";

	private int fSortOrder = -1;

	private int fThresholdMethod;

	private double fThresholdValue;

	private final JCChartStyle fOtherStyle = new JCChartStyle(new JCLineStyle(1, Color.black, JCLineStyle.SOLID), new JCFillStyle(Color.lightGray, 1), new JCSymbolStyle());

	public String getOtherLabel()
	{
		return fOtherLabel;
	}

	public void setOtherLabel(String otherLabel)
	{
		fOtherLabel = otherLabel;
	}

	public int getSortOrder()
	{
		return fSortOrder;
	}

	public void setSortOrder(int sortOrder)
	{
		fSortOrder = sortOrder;
	}

	public int getThresholdMethod()
	{
		return fThresholdMethod;
	}

	public void setThresholdMethod(int thresholdMethod)
	{
		fThresholdMethod = thresholdMethod;
	}

	public double getThresholdValue()
	{
		return fThresholdValue;
	}

	public void setThresholdValue(double thresholdValue)
	{
		fThresholdValue = thresholdValue;
	}

	public JCChartStyle getOtherStyle()
	{
		return fOtherStyle;
	}
}
