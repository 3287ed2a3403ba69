/*
 * Stand-in for Tom Sawyer Visualization's TSConstPoint (com.tomsawyer, not served by any registry): a point.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing.geometry;

public class TSConstPoint
{
	protected double x;
	protected double y;

	public TSConstPoint()
	{
	}

	public TSConstPoint(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public TSConstPoint(TSConstPoint p)
	{
		this(p.x, p.y);
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	public double distance(TSConstPoint p)
	{
		return Math.hypot(x - p.x, y - p.y);
	}

	public boolean equals(Object o)
	{
		return o instanceof TSConstPoint && ((TSConstPoint) o).x == x && ((TSConstPoint) o).y == y;
	}

	public int hashCode()
	{
		return Double.hashCode(x) * 31 + Double.hashCode(y);
	}

	public String toString()
	{
		return "(" + x + ", " + y + ")";
	}
}
