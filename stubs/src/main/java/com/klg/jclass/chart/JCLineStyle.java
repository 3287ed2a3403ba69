/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.io.Serializable;

/**
 * How a line is drawn: width, colour, pattern (0 none, 1 solid, 2 long dash, 3 short dash, 4
 * long-short-long dash, 5 dash dot), cap and join (as BasicStroke's).
 */
public class JCLineStyle implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int NONE = 0;

	public static final int SOLID = 1;

	private int fWidth;

	private Color fColor;

	private int fPattern;

	private int fCap;

	private int fJoin;

	public JCLineStyle()
	{
		this(1, Color.black, SOLID);
	}

	public JCLineStyle(int width, Color color, int pattern)
	{
		this(width, color, pattern, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
	}

	public JCLineStyle(int width, Color color, int pattern, int cap, int join)
	{
		fWidth = width;
		fColor = color;
		fPattern = pattern;
		fCap = cap;
		fJoin = join;
	}

	public int getWidth()
	{
		return fWidth;
	}

	public void setWidth(int width)
	{
		fWidth = width;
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

	public int getCap()
	{
		return fCap;
	}

	public int getJoin()
	{
		return fJoin;
	}

	/**
	 * @return the stroke of this style
	 */
	public Stroke getStroke()
	{
		float w = Math.max(1, fWidth);
		float[] dashes;
		switch (fPattern)
		{
			case 2:
				dashes = new float[] { 12 * w, 6 * w };
				break;
			case 3:
				dashes = new float[] { 4 * w, 4 * w };
				break;
			case 4:
				dashes = new float[] { 12 * w, 4 * w, 4 * w, 4 * w };
				break;
			case 5:
				dashes = new float[] { 8 * w, 4 * w, 1 * w, 4 * w };
				break;
			default:
				dashes = null;
		}
		return dashes == null ? new BasicStroke(w, fCap, fJoin) : new BasicStroke(w, fCap, fJoin, 10f, dashes, 0f);
	}
}
