/*
 * Stand-in for Tom Sawyer Visualization's TSRect (com.tomsawyer, not served by any registry): a changeable rectangle.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing.geometry;

public class TSRect extends TSConstRect
{
	public TSRect()
	{
	}

	public TSRect(double left, double bottom, double right, double top)
	{
		super(left, bottom, right, top);
	}

	public TSRect(TSConstRect r)
	{
		super(r);
	}

	public void setBounds(double left, double bottom, double right, double top)
	{
		this.left = Math.min(left, right);
		this.right = Math.max(left, right);
		this.bottom = Math.min(bottom, top);
		this.top = Math.max(bottom, top);
	}

	/** Grows this rectangle to hold r too. */
	public void merge(TSConstRect r)
	{
		setBounds(Math.min(left, r.left), Math.min(bottom, r.bottom), Math.max(right, r.right), Math.max(top, r.top));
	}

	public void grow(double dx, double dy)
	{
		setBounds(left - dx, bottom - dy, right + dx, top + dy);
	}

	public void setCenterX(double x)
	{
		double w = getWidth();
		setBounds(x - w / 2, bottom, x + w / 2, top);
	}

	public void setCenterY(double y)
	{
		double h = getHeight();
		setBounds(left, y - h / 2, right, y + h / 2);
	}
}
