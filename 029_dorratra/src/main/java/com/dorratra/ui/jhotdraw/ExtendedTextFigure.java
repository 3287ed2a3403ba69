/*
 * Exposes alignment and wrapping as the TextAlign and WrapText attributes, alongside the inherited
 * ones. A display box set with positive width and height fixes the figure's size. A box with no
 * width or height makes the figure fit its text, measured with the toolkit's font metrics and no
 * width limit. Drawing splits the text into lines with the same helper, wrapping at the box width,
 * and places each line by its alignment.
 */
package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.figures.TextFigure;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

/**
 * A text figure (a dashboard label) whose text may span several lines, aligned left, center or right
 * (TextAlign 0, 1, 2) and, when WrapText is on, wrapped at the width of its box. A box dragged out
 * or set keeps its size; otherwise the box fits the text.
 */
public class ExtendedTextFigure extends TextFigure
{
	private static final long serialVersionUID = 1L;

	public static final int kAlignLeft = 0;

	public static final int kAlignCenter = 1;

	public static final int kAlignRight = 2;

	private int fAlignment = kAlignLeft;

	private boolean fWrapText = false;

	private Dimension fFixedSize;

	public ExtendedTextFigure()
	{
		super();
	}

	public int getAlignment()
	{
		return fAlignment;
	}

	public void setAlignment(int alignment)
	{
		willChange();
		fAlignment = alignment;
		changed();
	}

	public boolean getWrapText()
	{
		return fWrapText;
	}

	public void setWrapText(boolean wrapText)
	{
		willChange();
		fWrapText = wrapText;
		changed();
	}

	public Object getAttribute(String name)
	{
		if ("TextAlign".equals(name))
		{
			return Integer.valueOf(fAlignment);
		}
		if ("WrapText".equals(name))
		{
			return Boolean.valueOf(fWrapText);
		}
		return super.getAttribute(name);
	}

	public void setAttribute(String name, Object value)
	{
		if ("TextAlign".equals(name))
		{
			// The value must be an Integer; any other type fails the cast.
			setAlignment(((Integer)value).intValue());
		}
		else if ("WrapText".equals(name))
		{
			// Any value other than a Boolean counts as true only if its string form is "true" in
			// any case, so "TRUE" turns wrapping on and null turns it off.
			setWrapText((value instanceof Boolean) ? ((Boolean)value).booleanValue() : Boolean.valueOf(String.valueOf(value)).booleanValue());
		}
		else
		{
			super.setAttribute(name, value);
		}
	}

	public void basicDisplayBox(Point newOrigin, Point newCorner)
	{
		super.basicDisplayBox(newOrigin, newCorner);
		int width = Math.abs(newCorner.x - newOrigin.x);
		int height = Math.abs(newCorner.y - newOrigin.y);
		// A box with zero width or height, such as from a plain click with origin and corner both
		// at (10,10), clears the fixed size, so the box fits the text again.
		fFixedSize = ((width > 0) && (height > 0)) ? new Dimension(width, height) : null;
	}

	public Rectangle displayBox()
	{
		Rectangle box = super.displayBox();
		if (fFixedSize != null)
		{
			box.width = fFixedSize.width;
			box.height = fFixedSize.height;
		}
		else
		{
			FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(getFont());
			// With an unlimited width no paragraph wraps, so the fitted box is as wide as the
			// longest line and one line high per paragraph.
			List<String> lines = getLines(metrics, Integer.MAX_VALUE);
			int width = 0;
			for (String line : lines)
			{
				width = Math.max(width, metrics.stringWidth(line));
			}
			box.width = width;
			box.height = lines.size() * metrics.getHeight();
		}
		return box;
	}

	/**
	 * @return the lines to show: the text's own lines, each wrapped at the width when wrapping is on
	 */
	List<String> getLines(FontMetrics metrics, int width)
	{
		List<String> lines = new ArrayList<String>();
		// A limit of -1 keeps trailing empty strings, so "a\n" gives two lines: "a" and an empty
		// one.
		String[] paragraphs = getText().split("\r\n|\r|\n", -1);
		for (String paragraph : paragraphs)
		{
			if (!fWrapText || (metrics.stringWidth(paragraph) <= width))
			{
				lines.add(paragraph);
				continue;
			}
			StringBuilder line = new StringBuilder();
			// Words are added greedily. If the width holds "aa bb" but not "aa bb cc", the lines
			// are "aa bb" and "cc". A single word wider than the box stays on its own line and
			// runs past the edge.
			for (String word : paragraph.split(" "))
			{
				String candidate = (line.length() == 0) ? word : line + " " + word;
				if ((metrics.stringWidth(candidate) > width) && (line.length() > 0))
				{
					lines.add(line.toString());
					line = new StringBuilder(word);
				}
				else
				{
					line = new StringBuilder(candidate);
				}
			}
			lines.add(line.toString());
		}
		return lines;
	}

	public void drawFrame(Graphics g)
	{
		g.setFont(getFont());
		Object color = getAttribute("TextColor");
		g.setColor((color instanceof Color) ? (Color)color : Color.black);
		FontMetrics metrics = g.getFontMetrics(getFont());
		Rectangle box = displayBox();
		// The first baseline sits one ascent below the top of the box, so the tops of the glyphs
		// line up with the box.
		int y = box.y + metrics.getAscent();
		for (String line : getLines(metrics, box.width))
		{
			int lineWidth = metrics.stringWidth(line);
			int x = box.x;
			if (fAlignment == kAlignCenter)
			{
				// A line wider than the box gives a negative offset, so centered text spills out
				// on both sides.
				x += (box.width - lineWidth) / 2;
			}
			else if (fAlignment == kAlignRight)
			{
				x += box.width - lineWidth;
			}
			g.drawString(line, x, y);
			y += metrics.getHeight();
		}
	}

	public Object clone()
	{
		ExtendedTextFigure copy = (ExtendedTextFigure)super.clone();
		// The clone gets its own Dimension, so setting the copy's box cannot change the original's
		// fixed size.
		copy.fFixedSize = (fFixedSize == null) ? null : new Dimension(fFixedSize);
		return copy;
	}
}
