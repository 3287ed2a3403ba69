/*
 * Stand-in for Tom Sawyer Visualization's TSOvalShape (com.tomsawyer, not served by any registry): the oval node outline.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing;

import java.awt.geom.Ellipse2D;

import com.tomsawyer.drawing.geometry.TSConstRect;

public class TSOvalShape extends TSPolygonShape
{
	private static final TSOvalShape INSTANCE = new TSOvalShape();

	public static TSOvalShape getInstance()
	{
		return INSTANCE;
	}

	/** The rectangle inscribed in the oval. */
	public TSConstRect getCurrentInnerRect(double centerX, double centerY, double width, double height)
	{
		double f = Math.sqrt(0.5);
		return new TSConstRect(centerX - width * f / 2, centerY - height * f / 2, centerX + width * f / 2, centerY + height * f / 2);
	}

	public java.awt.Shape getShape(TSConstRect bounds)
	{
		return new Ellipse2D.Double(bounds.getLeft(), bounds.getBottom(), bounds.getWidth(), bounds.getHeight());
	}
}
