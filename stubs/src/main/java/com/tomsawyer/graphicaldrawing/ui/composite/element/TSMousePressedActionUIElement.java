/*
 * Stand-in for Tom Sawyer Visualization's TSMousePressedActionUIElement (com.tomsawyer, not served by any registry): the element naming the action of a mouse pressed on its child.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

public class TSMousePressedActionUIElement extends TSMouseActionUIElement
{
	public TSMousePressedActionUIElement(String name, String action)
	{
		super(name, action);
	}
}
