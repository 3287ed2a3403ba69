/*
 * Stand-in for Tom Sawyer Visualization's TSTextUIElement (com.tomsawyer, not served by any registry): a text (an expression of the owner) drawn in its rectangle.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIExpression;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;

public class TSTextUIElement extends TSBoundsUIElement
{
	private final String text;

	public TSTextUIElement(String name, String text, TSUIElementPoint firstPoint, TSUIElementPoint secondPoint)
	{
		super(name, firstPoint, secondPoint);
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	/** Draws the text centred in the rectangle, one line per line of text, clipped to the rectangle. */
	public void draw(TSUIData data)
	{
		Object value = TSUIExpression.evaluate(text, data.getOwner(), data.getTransform());
		if (value == null || value.toString().isEmpty())
		{
			return;
		}
		TSConstRect r = getBounds(data);
		Rectangle d = data.toDevice(new Rectangle2D.Double(r.getLeft(), r.getBottom(), r.getWidth(), r.getHeight())).getBounds();
		Graphics2D g = data.getGraphics();
		data.prepare(this);
		g.setFont(data.font(this, TSUIStyleConstants.TEXT_FONT));
		g.setColor(data.color(this, TSUIStyleConstants.TEXT_COLOR, Color.black));
		FontMetrics fm = g.getFontMetrics();
		String[] lines = value.toString().split("\n");
		int y = d.y + (d.height - lines.length * fm.getHeight()) / 2 + fm.getAscent();
		java.awt.Shape clip = g.getClip();
		g.clipRect(d.x, d.y - 1, d.width, d.height + 2);
		double share = Math.abs(getSecondPoint().getProportionalX() - getFirstPoint().getProportionalX());
		for (String line : lines)
		{
			if (share > 0)
			{
				data.needWidth(data.getBounds().getWidth() + (fm.stringWidth(line) / data.getTransform().getScaleX() - r.getWidth()) / share);
			}
			g.drawString(line, d.x + (d.width - fm.stringWidth(line)) / 2, y);
			y += fm.getHeight();
		}
		g.setClip(clip);
	}
}
