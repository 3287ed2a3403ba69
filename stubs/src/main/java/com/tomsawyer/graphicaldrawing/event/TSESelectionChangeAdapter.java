/*
 * Stand-in for Tom Sawyer Visualization's TSESelectionChangeAdapter (com.tomsawyer, not served by any registry): a selection listener that does nothing.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.event;

public class TSESelectionChangeAdapter implements TSESelectionChangeListener
{
	public void selectionChanged(TSESelectionChangeEventData data)
	{
	}
}
