/*
 * Stand-in for Tom Sawyer Visualization's TSESelectionChangeEventData (com.tomsawyer, not served by any registry): the object whose selection changed.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.event;

import com.tomsawyer.util.event.TSSingleEventData;

public class TSESelectionChangeEventData extends TSSingleEventData
{
	/** The old object is whether the source was selected before, the new one whether it is now. */
	public TSESelectionChangeEventData(Object source, boolean wasSelected)
	{
		super(source, Boolean.valueOf(wasSelected), Boolean.valueOf(!wasSelected));
	}

	public boolean wasSelected()
	{
		return ((Boolean) getOldObject()).booleanValue();
	}
}
