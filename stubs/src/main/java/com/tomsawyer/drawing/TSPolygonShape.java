/*
 * Stand-in for Tom Sawyer Visualization's TSPolygonShape (com.tomsawyer, not served by any registry): a node outline given by points relative to the node (-0.5..0.5 of its size).
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing;

import java.awt.geom.Path2D;

import com.tomsawyer.drawing.geometry.TSConstRect;

public class TSPolygonShape
{
	protected final double[] xs;
	protected final double[] ys;

	public TSPolygonShape()
	{
		this(new double[] { -0.5, 0.5, 0.5, -0.5 }, new double[] { -0.5, -0.5, 0.5, 0.5 });
	}

	public TSPolygonShape(double[] xs, double[] ys)
	{
		this.xs = xs;
		this.ys = ys;
	}

	/** The outline in world coordinates for the given bounds. */
	public java.awt.Shape getShape(TSConstRect bounds)
	{
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i < xs.length; i++)
		{
			double x = bounds.getCenterX() + xs[i] * bounds.getWidth();
			double y = bounds.getCenterY() + ys[i] * bounds.getHeight();
			if (i == 0)
			{
				path.moveTo(x, y);
			}
			else
			{
				path.lineTo(x, y);
			}
		}
		path.closePath();
		return path;
	}

	/** The outline's points, relative to the node (-0.5..0.5 of its size). */
	public java.util.List<com.tomsawyer.drawing.geometry.TSConstPoint> points()
	{
		java.util.List<com.tomsawyer.drawing.geometry.TSConstPoint> result = new java.util.ArrayList<com.tomsawyer.drawing.geometry.TSConstPoint>();
		for (int i = 0; i < xs.length; i++)
		{
			result.add(new com.tomsawyer.drawing.geometry.TSConstPoint(xs[i], ys[i]));
		}
		return result;
	}

	/** The largest centred rectangle inside the shape at the given place and size (the whole box for a rectangle). */
	public TSConstRect getCurrentInnerRect(double centerX, double centerY, double width, double height)
	{
		return new TSConstRect(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
	}
}
