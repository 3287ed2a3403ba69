/*
 * Stand-in for Tom Sawyer Visualization's TSEdgeUI (com.tomsawyer, not served by any registry): an edge painter: the path from source to target with an arrow at the target.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEGraphics;

public class TSEdgeUI extends TSEObjectUI
{
	private TSEColor lineColor = TSEColor.black;
	private int lineWidth = 1;

	public TSEEdge getOwnerEdge()
	{
		return (TSEEdge) getOwnerObject();
	}

	public TSEEdge getOwner()
	{
		return getOwnerEdge();
	}

	public TSEColor getLineColor()
	{
		return lineColor;
	}

	public void setLineColor(TSEColor color)
	{
		this.lineColor = color;
	}

	public int getLineWidth()
	{
		return lineWidth;
	}

	public void setLineWidth(int width)
	{
		this.lineWidth = width;
	}

	public TSConstRect getBounds()
	{
		return getOwnerEdge() != null ? getOwnerEdge().getBounds() : null;
	}

	/** Near the path (within 4 world units of a segment). */
	public boolean contains(TSConstPoint point)
	{
		List<TSConstPoint> p = getOwnerEdge().getPoints();
		for (int i = 1; i < p.size(); i++)
		{
			if (java.awt.geom.Line2D.ptSegDist(p.get(i - 1).getX(), p.get(i - 1).getY(), p.get(i).getX(), p.get(i).getY(),
				point.getX(), point.getY()) <= 4)
			{
				return true;
			}
		}
		return false;
	}

	public void draw(TSEGraphics graphics)
	{
		List<TSConstPoint> p = getOwnerEdge().getPoints();
		Color color = getOwnerEdge().isSelected() ? awt(getSelectedColor()) : awt(lineColor);
		graphics.setColor(color);
		graphics.setStroke(new BasicStroke(lineWidth));
		Point previous = null;
		for (TSConstPoint wp : p)
		{
			Point d = graphics.getTSTransform().pointToDevice(wp);
			if (previous != null)
			{
				graphics.drawLine(previous.x, previous.y, d.x, d.y);
			}
			previous = d;
		}
	}
}
