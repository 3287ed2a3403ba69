/*
 * Stand-in for Tom Sawyer Visualization's TSEvent (com.tomsawyer, not served by any registry): an event carrying its data.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.util.event;

import java.util.EventObject;

public class TSEvent extends EventObject
{
	private final long type;
	private final TSSingleEventData data;

	public TSEvent(long type, TSSingleEventData data)
	{
		super(data != null && data.getSource() != null ? data.getSource() : new Object());
		this.type = type;
		this.data = data;
		if (data != null && data.getType() == 0)
		{
			data.setType(type);
		}
	}

	public long getType()
	{
		return type;
	}

	public TSSingleEventData getData()
	{
		return data;
	}

	/** Whether the event carries the data of several changes. */
	public boolean isGroupEvent()
	{
		return data instanceof TSGroupEventData;
	}
}
