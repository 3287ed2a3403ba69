/*
 * Stand-in for Tom Sawyer Visualization's TSEColor (com.tomsawyer, not served by any registry): a colour, also written as text "r g b" or "r g b alpha".
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.awt;

import java.awt.Color;

public class TSEColor
{
	public static final TSEColor white = new TSEColor(255, 255, 255);
	public static final TSEColor black = new TSEColor(0, 0, 0);
	public static final TSEColor paleGray = new TSEColor(230, 230, 230);
	public static final TSEColor lightGray = new TSEColor(192, 192, 192);
	public static final TSEColor gray = new TSEColor(128, 128, 128);
	public static final TSEColor darkGray = new TSEColor(64, 64, 64);
	public static final TSEColor green = new TSEColor(0, 255, 0);
	public static final TSEColor blue = new TSEColor(0, 0, 255);
	public static final TSEColor red = new TSEColor(255, 0, 0);
	public static final TSEColor yellow = new TSEColor(255, 255, 0);
	public static final TSEColor darkCyan = new TSEColor(0, 139, 139);

	private final Color color;

	public TSEColor(int r, int g, int b)
	{
		this(new Color(r, g, b));
	}

	public TSEColor(int r, int g, int b, int alpha)
	{
		this(new Color(r, g, b, alpha));
	}

	public TSEColor(Color color)
	{
		this.color = color;
	}

	/** A colour from its text form: "r g b" or "r g b alpha". */
	public TSEColor(String text)
	{
		this(parse(text));
	}

	public static Color parse(String text)
	{
		String[] p = text.trim().split("[\\s,]+");
		if (p.length < 3)
		{
			throw new IllegalArgumentException("not a colour: " + text);
		}
		int alpha = p.length > 3 ? Integer.parseInt(p[3]) : 255;
		return new Color(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), alpha);
	}

	public Color getColor()
	{
		return color;
	}

	public int getRed()
	{
		return color.getRed();
	}

	public int getGreen()
	{
		return color.getGreen();
	}

	public int getBlue()
	{
		return color.getBlue();
	}

	public int getAlpha()
	{
		return color.getAlpha();
	}

	public boolean equals(Object o)
	{
		return o instanceof TSEColor && ((TSEColor) o).color.equals(color);
	}

	public int hashCode()
	{
		return color.hashCode();
	}

	public String toString()
	{
		return color.getRed() + " " + color.getGreen() + " " + color.getBlue()
			+ (color.getAlpha() != 255 ? " " + color.getAlpha() : "");
	}
}
