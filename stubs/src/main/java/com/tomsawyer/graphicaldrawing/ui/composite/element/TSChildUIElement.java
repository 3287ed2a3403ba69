/*
 * Stand-in for Tom Sawyer Visualization's TSChildUIElement (com.tomsawyer, not served by any registry): an element that wraps one child element.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;

public abstract class TSChildUIElement extends TSUIElement
{
	private TSUIElement child;

	protected TSChildUIElement()
	{
	}

	protected TSChildUIElement(String name)
	{
		super(name);
	}

	public TSUIElement getChild()
	{
		return child;
	}

	public void setChild(TSUIElement child)
	{
		this.child = child;
	}

	public void draw(TSUIData data)
	{
		if (child != null)
		{
			child.draw(data.enter(this));
		}
	}

	public boolean contains(TSUIData data, TSConstPoint point)
	{
		return child != null && child.contains(data, point);
	}

	public TSUIElement getActionElementAt(TSUIData data, TSConstPoint point, Class<?> kind)
	{
		return child != null ? child.getActionElementAt(data, point, kind) : null;
	}
}
