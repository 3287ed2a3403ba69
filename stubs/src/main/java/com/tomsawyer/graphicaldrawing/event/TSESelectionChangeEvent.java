/*
 * Stand-in for Tom Sawyer Visualization's TSESelectionChangeEvent (com.tomsawyer, not served by any registry): a selection change.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.event;

import com.tomsawyer.util.event.TSEvent;

public class TSESelectionChangeEvent extends TSEvent
{
	public static final long GRAPH_SELECTION_CHANGED = 1L;
	public static final long NODE_SELECTION_CHANGED = 2L;
	public static final long EDGE_SELECTION_CHANGED = 4L;
	public static final long CONNECTOR_SELECTION_CHANGED = 32L;

	public TSESelectionChangeEvent(long type, TSESelectionChangeEventData data)
	{
		super(type, data);
	}
}
