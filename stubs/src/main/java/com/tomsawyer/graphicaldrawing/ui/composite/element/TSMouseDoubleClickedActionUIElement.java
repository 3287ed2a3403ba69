/*
 * Stand-in for Tom Sawyer Visualization's TSMouseDoubleClickedActionUIElement (com.tomsawyer, not served by any registry): the element naming the action of a mouse doubleclicked on its child.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

public class TSMouseDoubleClickedActionUIElement extends TSMouseActionUIElement
{
	public TSMouseDoubleClickedActionUIElement(String name, String action)
	{
		super(name, action);
	}
}
