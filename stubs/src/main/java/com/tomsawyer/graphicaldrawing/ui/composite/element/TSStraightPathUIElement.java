/*
 * Stand-in for Tom Sawyer Visualization's TSStraightPathUIElement (com.tomsawyer, not served by any registry): an edge path of straight segments.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.awt.geom.Path2D;
import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;

public class TSStraightPathUIElement extends TSPathUIElement
{
	public TSStraightPathUIElement(String name)
	{
		super(name);
	}

	protected Path2D.Double shape(List<TSConstPoint> points)
	{
		Path2D.Double path = new Path2D.Double();
		path.moveTo(points.get(0).getX(), points.get(0).getY());
		for (int i = 1; i < points.size(); i++)
		{
			path.lineTo(points.get(i).getX(), points.get(i).getY());
		}
		return path;
	}
}
