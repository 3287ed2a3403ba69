/*
 * Stand-in for Tom Sawyer Visualization's TSClippingUIElement (com.tomsawyer, not served by any registry): an element that clips its child to the owner's bounds.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;

import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;

public class TSClippingUIElement extends TSChildUIElement
{
	private final List<TSUIElementPoint> points = new ArrayList<TSUIElementPoint>();

	public TSClippingUIElement(String name)
	{
		super(name);
	}

	/** The clip polygon's points; with none the clip is the owner's bounds. */
	public List<TSUIElementPoint> getPoints()
	{
		return points;
	}

	public void draw(TSUIData data)
	{
		TSConstRect r = data.getBounds();
		Shape old = data.getGraphics().getClip();
		Shape world = new Rectangle2D.Double(r.getLeft(), r.getBottom(), r.getWidth(), r.getHeight());
		if (!points.isEmpty())
		{
			Path2D.Double path = new Path2D.Double();
			for (int i = 0; i < points.size(); i++)
			{
				TSConstPoint p = points.get(i).toWorld(r);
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
			world = path;
		}
		data.getGraphics().clip(data.toDevice(world));
		super.draw(data);
		data.getGraphics().setClip(old);
	}
}
