/*
 * Stand-in for Tom Sawyer Visualization's TSEObjectUI (com.tomsawyer, not served by any registry): the painter of a drawn object.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ImageObserver;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEGraphics;

public abstract class TSEObjectUI implements ImageObserver, Cloneable
{
	private TSEObject owner;
	private TSEColor highlightColor = new TSEColor(255, 200, 0);
	private TSEColor selectedColor = new TSEColor(0, 100, 255);

	public TSEObject getOwnerObject()
	{
		return owner;
	}

	public void setOwner(TSEObject owner)
	{
		this.owner = owner;
	}

	/** Paints the owner. */
	public abstract void draw(TSEGraphics graphics);

	/** Paints the selection marks of the owner. */
	public void drawSelected(TSEGraphics graphics)
	{
		draw(graphics);
	}

	public void drawHighlight(TSEGraphics graphics)
	{
	}

	/** The owner's world bounds. */
	public abstract TSConstRect getBounds();

	/** Whether the world point lies on the owner. */
	public boolean contains(TSConstPoint point)
	{
		TSConstRect r = getBounds();
		return r != null && r.contains(point);
	}

	public TSEColor getHighlightColor()
	{
		return highlightColor;
	}

	public void setHighlightColor(TSEColor color)
	{
		this.highlightColor = color;
	}

	public TSEColor getSelectedColor()
	{
		return selectedColor;
	}

	public void setSelectedColor(TSEColor color)
	{
		this.selectedColor = color;
	}

	protected static Color awt(TSEColor color)
	{
		return color != null ? color.getColor() : null;
	}

	public String getTooltipText(TSConstPoint point)
	{
		return null;
	}

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
	{
		return (infoflags & (ALLBITS | ABORT)) == 0;
	}

	public Object clone()
	{
		try
		{
			TSEObjectUI copy = (TSEObjectUI) super.clone();
			copy.owner = null;
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
