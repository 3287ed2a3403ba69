/*
 * Stand-in for Tom Sawyer Visualization's TSBoundsUIElement (com.tomsawyer, not served by any registry): an element occupying the rectangle between two element points.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;

public abstract class TSBoundsUIElement extends TSUIElement
{
	private TSUIElementPoint firstPoint;
	private TSUIElementPoint secondPoint;

	protected TSBoundsUIElement()
	{
		this(null, new TSUIElementPoint(-0.5, 0, 0.5, 0), new TSUIElementPoint(0.5, 0, -0.5, 0));
	}

	protected TSBoundsUIElement(String name, TSUIElementPoint firstPoint, TSUIElementPoint secondPoint)
	{
		super(name);
		this.firstPoint = firstPoint;
		this.secondPoint = secondPoint;
	}

	public TSUIElementPoint getFirstPoint()
	{
		return firstPoint;
	}

	public TSUIElementPoint getSecondPoint()
	{
		return secondPoint;
	}

	/** The element's world rectangle within the owner's bounds. */
	public TSConstRect getBounds(TSUIData data)
	{
		TSConstPoint a = firstPoint.toWorld(data.getBounds());
		TSConstPoint b = secondPoint.toWorld(data.getBounds());
		return new TSConstRect(a.getX(), a.getY(), b.getX(), b.getY());
	}

	public boolean contains(TSUIData data, TSConstPoint point)
	{
		return getBounds(data).contains(point);
	}

	/** Fills the shape (with a gradient when asked) and draws its outline, in the element's colours. */
	protected void fillAndOutline(TSUIData data, Shape world)
	{
		Graphics2D g = data.getGraphics();
		data.prepare(this);
		Shape device = data.toDevice(world);
		Color fill = data.color(this, TSUIStyleConstants.FILL_COLOR, null);
		if (fill != null)
		{
			Color gradient = data.bool(this, TSUIStyleConstants.FILL_GRADIENT_ENABLED, false)
				? data.color(this, TSUIStyleConstants.GRADIENT_COLOR, null) : null;
			if (gradient != null)
			{
				java.awt.Rectangle r = device.getBounds();
				g.setPaint(new java.awt.GradientPaint(r.x, r.y, fill, r.x, r.y + r.height, gradient));
			}
			else
			{
				g.setColor(fill);
			}
			g.fill(device);
		}
		Color line = data.color(this, TSUIStyleConstants.LINE_COLOR, null);
		if (line != null && data.number(this, TSUIStyleConstants.LINE_WIDTH, 1) > 0)
		{
			g.setColor(line);
			g.draw(device);
		}
	}
}
