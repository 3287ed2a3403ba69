/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.awt.Color;
import java.io.Serializable;

/**
 * How an area is filled: colour and pattern (0 none, 1 solid).
 */
public class JCFillStyle implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Color fColor;

	private int fPattern;

	public JCFillStyle()
	{
		this(Color.gray, 1);
	}

	public JCFillStyle(Color color, int pattern)
	{
		fColor = color;
		fPattern = pattern;
	}

	public Color getColor()
	{
		return fColor;
	}

	public void setColor(Color color)
	{
		fColor = color;
	}

	public int getPattern()
	{
		return fPattern;
	}

	public void setPattern(int pattern)
	{
		fPattern = pattern;
	}
}
