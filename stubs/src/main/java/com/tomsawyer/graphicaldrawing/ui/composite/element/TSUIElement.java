/*
 * Stand-in for Tom Sawyer Visualization's TSUIElement (com.tomsawyer, not served by any registry): a part of a composite UI that paints itself within its owner's bounds.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;

public abstract class TSUIElement implements Cloneable
{
	private String name;
	private boolean lineWidthTransformEnabled = true;

	protected TSUIElement()
	{
	}

	protected TSUIElement(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isLineWidthTransformEnabled()
	{
		return lineWidthTransformEnabled;
	}

	public void setLineWidthTransformEnabled(boolean enabled)
	{
		this.lineWidthTransformEnabled = enabled;
	}

	/** Paints the element for the data's owner. */
	public abstract void draw(TSUIData data);

	/** The innermost element named action handler at the world point, or null (mouse action elements answer). */
	public TSUIElement getActionElementAt(TSUIData data, TSConstPoint point, Class<?> kind)
	{
		return null;
	}

	/** Whether the world point lies on what the element paints for the owner (where a mouse action on it acts). */
	public boolean contains(TSUIData data, TSConstPoint point)
	{
		return false;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String toString()
	{
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
