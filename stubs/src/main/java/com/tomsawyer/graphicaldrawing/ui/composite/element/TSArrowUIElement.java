/*
 * Stand-in for Tom Sawyer Visualization's TSArrowUIElement (com.tomsawyer, not served by any registry): an element painting its child as an arrow head at one end of an edge, turned along the path.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.awt.geom.AffineTransform;
import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;

public abstract class TSArrowUIElement extends TSChildUIElement
{
	protected TSArrowUIElement(String name)
	{
		super(name);
	}

	/** The arrow's tip and the point it comes from, or null when the path is too short. */
	protected abstract TSConstPoint[] tipAndTail(List<TSConstPoint> path);

	/** The child is drawn in a WIDTH x HEIGHT box whose +y side is the tip, turned to the path's direction. */
	public void draw(TSUIData data)
	{
		List<TSConstPoint> path = data.getPath();
		if (getChild() == null || path == null || path.size() < 2)
		{
			return;
		}
		TSConstPoint[] tt = tipAndTail(path);
		double w = data.number(this, TSUIStyleConstants.WIDTH, 10);
		double h = data.number(this, TSUIStyleConstants.HEIGHT, 10);
		if (tt == null || w <= 0 || h <= 0)
		{
			return;
		}
		double angle = Math.atan2(tt[0].getY() - tt[1].getY(), tt[0].getX() - tt[1].getX()) - Math.PI / 2;
		TSConstRect box = new TSConstRect(tt[0].getX() - w / 2, tt[0].getY() - h, tt[0].getX() + w / 2, tt[0].getY());
		AffineTransform rotation = AffineTransform.getRotateInstance(angle, tt[0].getX(), tt[0].getY());
		getChild().draw(data.enter(this).withWorldTransform(rotation, box));
	}
}
