/*
 * Stand-in for Tom Sawyer Visualization's TSEAnyChangeCoalescingAdapter (com.tomsawyer, not served by any registry): a listener of changes (selection changes here).
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.event;

public class TSEAnyChangeCoalescingAdapter implements TSESelectionChangeListener
{
	public void selectionChanged(TSESelectionChangeEventData data)
	{
	}
}
