/*
 * Stand-in for Tom Sawyer Visualization's TSMouseActionUIElement (com.tomsawyer, not served by any registry): an element that names the action to run when the mouse acts on its child.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;

public abstract class TSMouseActionUIElement extends TSChildUIElement
{
	private final String action;

	protected TSMouseActionUIElement(String name, String action)
	{
		super(name);
		this.action = action;
	}

	public String getAction()
	{
		return action;
	}

	/** This element when the point lies on what its child paints and the kind matches; else what the child holds. */
	public TSUIElement getActionElementAt(TSUIData data, TSConstPoint point, Class<?> kind)
	{
		TSUIElement inner = super.getActionElementAt(data, point, kind);
		if (inner != null)
		{
			return inner;
		}
		return kind.isInstance(this) && contains(data, point) ? this : null;
	}
}
