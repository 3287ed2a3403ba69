/*
 * Stand-in for Tom Sawyer Visualization's TSPathUIElement (com.tomsawyer, not served by any registry): an edge path drawn as a line, kept off the node borders by its source and target distances.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.awt.Color;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;

public abstract class TSPathUIElement extends TSUIElement
{
	private double sourceDistance;
	private double targetDistance;

	protected TSPathUIElement(String name)
	{
		super(name);
	}

	public double getSourceDistance()
	{
		return sourceDistance;
	}

	public void setSourceDistance(double distance)
	{
		this.sourceDistance = distance;
	}

	public double getTargetDistance()
	{
		return targetDistance;
	}

	public void setTargetDistance(double distance)
	{
		this.targetDistance = distance;
	}

	/** The path's points, the ends moved inwards by the distances. */
	protected List<TSConstPoint> points(TSUIData data)
	{
		List<TSConstPoint> p = new ArrayList<TSConstPoint>(data.getPath());
		if (p.size() >= 2)
		{
			p.set(0, towards(p.get(0), p.get(1), sourceDistance));
			p.set(p.size() - 1, towards(p.get(p.size() - 1), p.get(p.size() - 2), targetDistance));
		}
		return p;
	}

	private static TSConstPoint towards(TSConstPoint from, TSConstPoint to, double distance)
	{
		double length = from.distance(to);
		if (length == 0 || distance == 0)
		{
			return from;
		}
		double t = Math.min(distance / length, 0.5);
		return new TSConstPoint(from.getX() + (to.getX() - from.getX()) * t, from.getY() + (to.getY() - from.getY()) * t);
	}

	protected abstract Path2D.Double shape(List<TSConstPoint> points);

	public void draw(TSUIData data)
	{
		List<TSConstPoint> p = points(data);
		if (p.size() < 2)
		{
			return;
		}
		data.prepare(this);
		data.getGraphics().setColor(data.color(this, TSUIStyleConstants.LINE_COLOR, Color.black));
		data.getGraphics().draw(data.toDevice(shape(p)));
	}
}
