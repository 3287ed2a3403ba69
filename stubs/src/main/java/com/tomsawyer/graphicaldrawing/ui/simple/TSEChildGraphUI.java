/*
 * Stand-in for Tom Sawyer Visualization's TSEChildGraphUI (com.tomsawyer, not served by any registry): a node painted as the frame around its child graph, with its text at the top.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.simple;

import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEGraphics;

public class TSEChildGraphUI extends TSENodeUI
{
	public static final int BORDER_STYLE_SOLID = 0;
	public static final int JUSTIFY_CENTER = 0;

	private int borderStyle;

	public double getDefaultMarginSize()
	{
		return 10;
	}

	public TSEColor getDefaultFillColor()
	{
		return TSEColor.white;
	}

	public TSEColor getDefaultTextColor()
	{
		return TSEColor.black;
	}

	public TSEColor getDefaultBorderColor()
	{
		return TSEColor.black;
	}

	public int getDefaultJustification()
	{
		return JUSTIFY_CENTER;
	}

	public int getBorderStyle()
	{
		return borderStyle;
	}

	public void setBorderStyle(int borderStyle)
	{
		this.borderStyle = borderStyle;
	}

	public double getTextOffsetX()
	{
		return 0;
	}

	public double getTextOffsetY()
	{
		return 0;
	}

	public int getTextHeight()
	{
		return getFont() != null ? getFont().getFont().getSize() + 4 : 0;
	}

	public void drawVisualCues(TSEGraphics graphics)
	{
	}

	public void drawGrapples(TSEGraphics graphics)
	{
	}

	public void draw(TSEGraphics graphics)
	{
		super.draw(graphics);
		drawVisualCues(graphics);
	}

	public static final int JUSTIFY_LEFT = 1;
	public static final int JUSTIFY_RIGHT = 2;

	private int justification = JUSTIFY_CENTER;

	public int getJustification()
	{
		return justification;
	}

	public void setJustification(int justification)
	{
		this.justification = justification;
	}

	/** The device width of the node's text at scale 1. */
	public int getTextWidth()
	{
		String text = getOwnerText();
		if (text == null || getFont() == null)
		{
			return 0;
		}
		return java.awt.Toolkit.getDefaultToolkit().getFontMetrics(getFont().getFont()).stringWidth(text);
	}
}
