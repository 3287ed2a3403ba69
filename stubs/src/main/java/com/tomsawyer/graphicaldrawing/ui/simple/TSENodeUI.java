/*
 * Stand-in for Tom Sawyer Visualization's TSENodeUI (com.tomsawyer, not served by any registry): a node painter: a filled rectangle with a border and the node text.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.simple;

import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEFont;
import com.tomsawyer.graphicaldrawing.awt.TSEGraphics;
import com.tomsawyer.graphicaldrawing.ui.TSEObjectUI;

public class TSENodeUI extends TSEObjectUI
{
	private TSEColor fillColor = TSEColor.white;
	private TSEColor borderColor = TSEColor.black;
	private TSEColor textColor = TSEColor.black;
	private TSEFont font = new TSEFont("SansSerif-plain-10");
	private boolean transparent;
	private boolean borderDrawn = true;
	private boolean textAntiAliasingEnabled = true;

	public TSENode getOwnerNode()
	{
		return (TSENode) getOwnerObject();
	}

	public TSENode getOwner()
	{
		return getOwnerNode();
	}

	public TSConstRect getBounds()
	{
		return getOwnerNode() != null ? getOwnerNode().getBounds() : null;
	}

	public TSEColor getFillColor()
	{
		return fillColor;
	}

	public void setFillColor(TSEColor color)
	{
		this.fillColor = color;
	}

	public TSEColor getBorderColor()
	{
		return borderColor;
	}

	public void setBorderColor(TSEColor color)
	{
		this.borderColor = color;
	}

	public TSEColor getTextColor()
	{
		return textColor;
	}

	public void setTextColor(TSEColor color)
	{
		this.textColor = color;
	}

	public TSEFont getFont()
	{
		return font;
	}

	public void setFont(TSEFont font)
	{
		this.font = font;
	}

	public boolean isTransparent()
	{
		return transparent;
	}

	public void setTransparent(boolean transparent)
	{
		this.transparent = transparent;
	}

	public boolean isBorderDrawn()
	{
		return borderDrawn;
	}

	public void setBorderDrawn(boolean borderDrawn)
	{
		this.borderDrawn = borderDrawn;
	}

	public boolean isTextAntiAliasingEnabled()
	{
		return textAntiAliasingEnabled;
	}

	public void setTextAntiAliasingEnabled(boolean enabled)
	{
		this.textAntiAliasingEnabled = enabled;
	}

	/** The owner's text: its name, else its tag. */
	protected String getOwnerText()
	{
		return getOwnerNode() != null ? getOwnerNode().getText() : null;
	}

	/** The width the owner needs to show its text whole (the plain painter measures nothing: 0). */
	public double getTightWidth()
	{
		return 0;
	}

	/** Called when the owner's text changed; the plain painter measures nothing ahead. */
	public void onTextChanged(String text)
	{
	}

	public void draw(TSEGraphics graphics)
	{
		TSConstRect bounds = getOwnerNode().getLocalBounds();
		if (!transparent && fillColor != null)
		{
			graphics.setColor(fillColor.getColor());
			graphics.fillRect(bounds);
		}
		drawText(graphics);
		if (borderDrawn)
		{
			drawBorder(graphics, bounds, getBorderColor());
		}
		drawHighlight(graphics);
	}

	public void drawSelected(TSEGraphics graphics)
	{
		draw(graphics);
		drawBorder(graphics, getOwnerNode().getLocalBounds(), getSelectedColor());
	}

	public void drawHighlight(TSEGraphics graphics)
	{
		if (getOwnerNode().isHighlighted())
		{
			drawBorder(graphics, getOwnerNode().getLocalBounds(), getHighlightColor());
		}
	}

	public void drawBorder(TSEGraphics graphics, TSConstRect bounds, TSEColor color)
	{
		if (color != null)
		{
			graphics.setColor(color.getColor());
			graphics.setStroke(new BasicStroke(1));
			graphics.drawRect(bounds);
		}
	}

	/** The owner's text, centred in the node, in the node's font scaled to the view. */
	public void drawText(TSEGraphics graphics)
	{
		String text = getOwnerText();
		if (text == null || text.isEmpty() || font == null)
		{
			return;
		}
		Rectangle d = graphics.getTSTransform().boundsToDevice(getOwnerNode().getLocalBounds());
		graphics.setFont(font.getFont().deriveFont((float) (font.getFont().getSize2D() * graphics.getTSTransform().getScaleX())));
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			textAntiAliasingEnabled ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		graphics.setColor(textColor != null ? textColor.getColor() : java.awt.Color.black);
		FontMetrics fm = graphics.getFontMetrics();
		String[] lines = text.split("\n");
		int y = d.y + (d.height - lines.length * fm.getHeight()) / 2 + fm.getAscent();
		for (String line : lines)
		{
			graphics.drawString(line, d.x + (d.width - fm.stringWidth(line)) / 2, y);
			y += fm.getHeight();
		}
	}
}
