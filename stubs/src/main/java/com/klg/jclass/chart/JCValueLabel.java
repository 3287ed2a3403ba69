/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

/**
 * A label of an axis at a value.
 */
public class JCValueLabel
{
	private final double fValue;

	private final ChartText fChartText;

	public JCValueLabel(double value, String text)
	{
		fValue = value;
		fChartText = new ChartText(text);
	}

	public double getValue()
	{
		return fValue;
	}

	public String getText()
	{
		return fChartText.getText();
	}

	public ChartText getChartText()
	{
		return fChartText;
	}
}
