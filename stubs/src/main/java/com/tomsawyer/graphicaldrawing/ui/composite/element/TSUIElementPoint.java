/*
 * Stand-in for Tom Sawyer Visualization's TSUIElementPoint (com.tomsawyer, not served by any registry): a point of a UI element, proportional to the owner's size plus a constant offset.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.drawing.geometry.TSConstRect;

public class TSUIElementPoint implements Cloneable
{
	private final double proportionalX;
	private final double constantX;
	private final double proportionalY;
	private final double constantY;

	public TSUIElementPoint(double proportionalX, double constantX, double proportionalY, double constantY)
	{
		this.proportionalX = proportionalX;
		this.constantX = constantX;
		this.proportionalY = proportionalY;
		this.constantY = constantY;
	}

	/** The world point for the given bounds: centre + proportion * size + offset. */
	public TSConstPoint toWorld(TSConstRect bounds)
	{
		return new TSConstPoint(bounds.getCenterX() + proportionalX * bounds.getWidth() + constantX,
			bounds.getCenterY() + proportionalY * bounds.getHeight() + constantY);
	}

	public double getProportionalX()
	{
		return proportionalX;
	}

	public double getProportionalY()
	{
		return proportionalY;
	}

	public double getConstantX()
	{
		return constantX;
	}

	public double getConstantY()
	{
		return constantY;
	}

	public Object clone()
	{
		return new TSUIElementPoint(proportionalX, constantX, proportionalY, constantY);
	}
}
