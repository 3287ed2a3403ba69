/*
 * Stand-in for Tom Sawyer Visualization's TSPolygonUIElement (com.tomsawyer, not served by any registry): a filled and outlined polygon of element points.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;

public class TSPolygonUIElement extends TSBoundsUIElement
{
	private List<TSUIElementPoint> points = new ArrayList<TSUIElementPoint>();

	public TSPolygonUIElement(String name)
	{
		super(name, new TSUIElementPoint(-0.5, 0, 0.5, 0), new TSUIElementPoint(0.5, 0, -0.5, 0));
	}

	public List<TSUIElementPoint> getPoints()
	{
		return points;
	}

	public void draw(TSUIData data)
	{
		if (!points.isEmpty())
		{
			fillAndOutline(data, path(data));
		}
	}

	public boolean contains(TSUIData data, TSConstPoint point)
	{
		return !points.isEmpty() && path(data).contains(point.getX(), point.getY());
	}

	private Path2D.Double path(TSUIData data)
	{
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i < points.size(); i++)
		{
			TSConstPoint p = points.get(i).toWorld(data.getBounds());
			if (i == 0)
			{
				path.moveTo(p.getX(), p.getY());
			}
			else
			{
				path.lineTo(p.getX(), p.getY());
			}
		}
		path.closePath();
		return path;
	}

	public Object clone()
	{
		TSPolygonUIElement copy = (TSPolygonUIElement) super.clone();
		copy.points = new ArrayList<TSUIElementPoint>(points);
		return copy;
	}
}
