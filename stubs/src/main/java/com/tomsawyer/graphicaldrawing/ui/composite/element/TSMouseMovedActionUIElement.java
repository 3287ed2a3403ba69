/*
 * Stand-in for Tom Sawyer Visualization's TSMouseMovedActionUIElement (com.tomsawyer, not served by any registry): the element naming the action of a mouse moved on its child.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

public class TSMouseMovedActionUIElement extends TSMouseActionUIElement
{
	public TSMouseMovedActionUIElement(String name, String action)
	{
		super(name, action);
	}
}
