/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.awt.Color;
import java.io.Serializable;

/**
 * How a series is drawn: its line, fill and symbol styles.
 */
public class JCChartStyle implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final Color[] kDefaultColors = { Color.red, Color.blue, new Color(0, 128, 0), Color.magenta, Color.orange, Color.cyan.darker(), Color.pink.darker(), Color.gray };

	private JCLineStyle fLineStyle;

	private JCFillStyle fFillStyle;

	private JCSymbolStyle fSymbolStyle;

	public JCChartStyle()
	{
		this(new JCLineStyle(), new JCFillStyle(), new JCSymbolStyle());
	}

	public JCChartStyle(JCLineStyle lineStyle, JCFillStyle fillStyle, JCSymbolStyle symbolStyle)
	{
		fLineStyle = lineStyle;
		fFillStyle = fillStyle;
		fSymbolStyle = symbolStyle;
	}

	/**
	 * @return the default style of the series at the index: colours and symbols in turn
	 */
	public static JCChartStyle makeDefault(int index)
	{
		Color color = kDefaultColors[index % kDefaultColors.length];
		return new JCChartStyle(new JCLineStyle(1, color, JCLineStyle.SOLID), new JCFillStyle(color, 1), new JCSymbolStyle(1 + index % 10, color, 6));
	}

	/**
	 * @return the default style of the next series of the chart
	 */
	public static JCChartStyle makeDefault(JCChart chart)
	{
		int count = 0;
		for (int i = 0; chart != null && i < chart.getNumData(); i++)
		{
			count += chart.getDataView(i).getNumSeries();
		}
		return makeDefault(count);
	}

	public JCLineStyle getLineStyle()
	{
		return fLineStyle;
	}

	public void setLineStyle(JCLineStyle lineStyle)
	{
		fLineStyle = lineStyle;
	}

	public JCFillStyle getFillStyle()
	{
		return fFillStyle;
	}

	public void setFillStyle(JCFillStyle fillStyle)
	{
		fFillStyle = fillStyle;
	}

	public JCSymbolStyle getSymbolStyle()
	{
		return fSymbolStyle;
	}

	public void setSymbolStyle(JCSymbolStyle symbolStyle)
	{
		fSymbolStyle = symbolStyle;
	}

	public Color getLineColor()
	{
		return fLineStyle.getColor();
	}

	public void setLineColor(Color color)
	{
		fLineStyle.setColor(color);
	}

	public int getLineWidth()
	{
		return fLineStyle.getWidth();
	}

	public void setLineWidth(int width)
	{
		fLineStyle.setWidth(width);
	}

	public Color getFillColor()
	{
		return fFillStyle.getColor();
	}

	public void setFillColor(Color color)
	{
		fFillStyle.setColor(color);
	}

	public Color getSymbolColor()
	{
		return fSymbolStyle.getColor();
	}

	public void setSymbolColor(Color color)
	{
		fSymbolStyle.setColor(color);
	}

	public int getSymbolShape()
	{
		return fSymbolStyle.getShape();
	}

	public void setSymbolShape(int shape)
	{
		fSymbolStyle.setShape(shape);
	}

	public int getSymbolSize()
	{
		return fSymbolStyle.getSize();
	}

	public void setSymbolSize(int size)
	{
		fSymbolStyle.setSize(size);
	}
}
