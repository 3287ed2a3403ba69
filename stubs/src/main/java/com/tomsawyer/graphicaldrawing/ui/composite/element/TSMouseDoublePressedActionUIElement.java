/*
 * Stand-in for Tom Sawyer Visualization's TSMouseDoublePressedActionUIElement (com.tomsawyer, not served by any registry): the element naming the action of a mouse doublepressed on its child.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

public class TSMouseDoublePressedActionUIElement extends TSMouseActionUIElement
{
	public TSMouseDoublePressedActionUIElement(String name, String action)
	{
		super(name, action);
	}
}
