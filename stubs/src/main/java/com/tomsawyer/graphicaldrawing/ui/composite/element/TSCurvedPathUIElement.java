/*
 * Stand-in for Tom Sawyer Visualization's TSCurvedPathUIElement (com.tomsawyer, not served by any registry): an edge path smoothed through its bend points.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.awt.geom.Path2D;
import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;

public class TSCurvedPathUIElement extends TSPathUIElement
{
	public TSCurvedPathUIElement(String name)
	{
		super(name);
	}

	/** Quadratic curves through the midpoints of the segments, the bends as control points. */
	protected Path2D.Double shape(List<TSConstPoint> points)
	{
		Path2D.Double path = new Path2D.Double();
		path.moveTo(points.get(0).getX(), points.get(0).getY());
		for (int i = 1; i < points.size() - 1; i++)
		{
			TSConstPoint c = points.get(i);
			TSConstPoint n = points.get(i + 1);
			double mx = i + 1 == points.size() - 1 ? n.getX() : (c.getX() + n.getX()) / 2;
			double my = i + 1 == points.size() - 1 ? n.getY() : (c.getY() + n.getY()) / 2;
			path.quadTo(c.getX(), c.getY(), mx, my);
		}
		if (points.size() == 2)
		{
			path.lineTo(points.get(1).getX(), points.get(1).getY());
		}
		return path;
	}
}
