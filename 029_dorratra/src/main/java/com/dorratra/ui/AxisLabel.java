package com.dorratra.ui;

import com.dorratra.util.Scale;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * An axis drawn along the width (horizontal) or height of the size it is given: a line, evenly
 * spaced ticks labelled with the scale's values, and interest points (e.g. threshold values) marked
 * in their own colors.
 */
public class AxisLabel
{
	private final Scale fScale;

	private final int fStartInset;

	private final int fEndInset;

	private final int fTickCount;

	private final boolean fHorizontal;

	private Font fFont;

	private Color fColor = Color.black;

	private final List<Object[]> fInterestPoints = new ArrayList<Object[]>();

	/**
	 * @param startInset the space before the axis starts (left or top)
	 * @param endInset the space after it ends (right or bottom)
	 * @param tickCount the number of intervals between labelled ticks
	 */
	public AxisLabel(Scale scale, int startInset, int endInset, int tickCount, boolean horizontal)
	{
		fScale = scale;
		fStartInset = startInset;
		fEndInset = endInset;
		fTickCount = Math.max(tickCount, 1);
		fHorizontal = horizontal;
	}

	public void setFont(Font font)
	{
		fFont = font;
	}

	public void setColor(Color color)
	{
		fColor = color;
	}

	public void addInterestPoint(double value, Color color)
	{
		fInterestPoints.add(new Object[] { Double.valueOf(value), color });
	}

	public void draw(Graphics2D g, Dimension size)
	{
		if (fFont != null)
		{
			g.setFont(fFont);
		}
		FontMetrics metrics = g.getFontMetrics();
		int length = (fHorizontal ? size.width : size.height) - fStartInset - fEndInset;
		if (length <= 0)
		{
			return;
		}
		double min = fScale.getMin();
		double max = fScale.getMax();
		g.setColor(fColor);
		if (fHorizontal)
		{
			g.drawLine(fStartInset, 0, fStartInset + length, 0);
		}
		else
		{
			g.drawLine(0, fStartInset, 0, fStartInset + length);
		}
		for (int i = 0; i <= fTickCount; i++)
		{
			int offset = fStartInset + (int)((long)length * i / fTickCount);
			double value = min + ((max - min) * i / fTickCount);
			String text = Scale.getNicelyFormattedString(fHorizontal ? value : max - (value - min));
			if (fHorizontal)
			{
				g.drawLine(offset, 0, offset, 3);
				int x = Math.max(0, Math.min(offset - (metrics.stringWidth(text) / 2), size.width - metrics.stringWidth(text)));
				g.drawString(text, x, 4 + metrics.getAscent());
			}
			else
			{
				g.drawLine(0, offset, 3, offset);
				g.drawString(text, 5, offset + (metrics.getAscent() / 2));
			}
		}
		for (Object[] point : fInterestPoints)
		{
			double value = ((Double)point[0]).doubleValue();
			if ((value < min) || (value > max) || (max <= min))
			{
				continue;
			}
			int offset = fStartInset + (int)(length * (value - min) / (max - min));
			if (!fHorizontal)
			{
				offset = fStartInset + length - (offset - fStartInset);
			}
			g.setColor((Color)point[1]);
			if (fHorizontal)
			{
				g.fillPolygon(new int[] { offset - 3, offset + 3, offset }, new int[] { 0, 0, 5 }, 3);
			}
			else
			{
				g.fillPolygon(new int[] { 0, 0, 5 }, new int[] { offset - 3, offset + 3, offset }, 3);
			}
		}
	}
}
