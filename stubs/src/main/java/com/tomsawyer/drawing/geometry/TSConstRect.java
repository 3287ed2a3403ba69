/*
 * Stand-in for Tom Sawyer Visualization's TSConstRect (com.tomsawyer, not served by any registry): a rectangle (world coordinates: y grows upwards).
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing.geometry;

/**
 * An axis-aligned rectangle stored as left, bottom, right and top. The four-value constructor
 * orders each pair, so reversed bounds like (5, 0, 1, 2) become left 1, right 5. The containment
 * and intersection tests count touching edges.
 */
public class TSConstRect
{
	protected double left;
	protected double bottom;
	protected double right;
	protected double top;

	public TSConstRect()
	{
	}

	public TSConstRect(double left, double bottom, double right, double top)
	{
		this.left = Math.min(left, right);
		this.right = Math.max(left, right);
		this.bottom = Math.min(bottom, top);
		this.top = Math.max(bottom, top);
	}

	public TSConstRect(TSConstRect r)
	{
		this(r.left, r.bottom, r.right, r.top);
	}

	public TSConstRect(TSConstPoint center, double width, double height)
	{
		this(center.getX() - width / 2, center.getY() - height / 2, center.getX() + width / 2, center.getY() + height / 2);
	}

	public double getLeft()
	{
		return left;
	}

	public double getRight()
	{
		return right;
	}

	public double getTop()
	{
		return top;
	}

	public double getBottom()
	{
		return bottom;
	}

	public double getWidth()
	{
		return right - left;
	}

	public double getHeight()
	{
		return top - bottom;
	}

	public double getCenterX()
	{
		return (left + right) / 2;
	}

	public double getCenterY()
	{
		return (bottom + top) / 2;
	}

	public TSConstPoint getCenter()
	{
		return new TSConstPoint(getCenterX(), getCenterY());
	}

	public boolean contains(double x, double y)
	{
		return x >= left && x <= right && y >= bottom && y <= top;
	}

	public boolean contains(TSConstPoint p)
	{
		return contains(p.getX(), p.getY());
	}

	public boolean contains(TSConstRect r)
	{
		return r.left >= left && r.right <= right && r.bottom >= bottom && r.top <= top;
	}

	public boolean intersects(TSConstRect r)
	{
		return r.left <= right && r.right >= left && r.bottom <= top && r.top >= bottom;
	}

	public String toString()
	{
		return "[" + left + ", " + bottom + ", " + right + ", " + top + "]";
	}
}
