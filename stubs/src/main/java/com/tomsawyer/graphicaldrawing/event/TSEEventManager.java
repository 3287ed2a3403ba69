/*
 * Stand-in for Tom Sawyer Visualization's TSEEventManager (com.tomsawyer, not served by any registry): the event manager of a graph manager (selection events).
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.event;

import java.util.EventListener;

import com.tomsawyer.util.event.TSBaseEventManager;
import com.tomsawyer.util.event.TSEvent;

public class TSEEventManager extends TSBaseEventManager
{
	private static final long serialVersionUID = 1L;

	public void addSelectionChangeListener(Object source, TSESelectionChangeListener listener, long mask)
	{
		addListener(source, listener, mask, TSESelectionChangeEvent.class);
	}

	public void removeSelectionChangeListener(Object source, TSESelectionChangeListener listener)
	{
		removeListener(source, listener, -1L, TSESelectionChangeEvent.class);
	}

	protected void fireNotification(EventListener listener, TSEvent event)
	{
		if (listener instanceof TSESelectionChangeListener && event.getData() instanceof TSESelectionChangeEventData)
		{
			((TSESelectionChangeListener) listener).selectionChanged((TSESelectionChangeEventData) event.getData());
		}
	}
}
