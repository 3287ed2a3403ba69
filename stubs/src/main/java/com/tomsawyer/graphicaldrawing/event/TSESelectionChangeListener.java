/*
 * Stand-in for Tom Sawyer Visualization's TSESelectionChangeListener (com.tomsawyer, not served by any registry): a listener of selection changes.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.event;

import java.util.EventListener;

public interface TSESelectionChangeListener extends EventListener
{
	void selectionChanged(TSESelectionChangeEventData data);
}
