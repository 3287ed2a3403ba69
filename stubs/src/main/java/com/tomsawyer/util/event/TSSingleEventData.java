/*
 * Stand-in for Tom Sawyer Visualization's TSSingleEventData (com.tomsawyer, not served by any registry): the data of a single event: its source and the values before and after.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.util.event;

public class TSSingleEventData
{
	protected final Object source;
	protected final Object oldObject;
	protected final Object newObject;
	private long type;

	/** The type of the event that carries this data. */
	public long getType()
	{
		return type;
	}

	public void setType(long type)
	{
		this.type = type;
	}

	public TSSingleEventData(Object source, Object oldObject, Object newObject)
	{
		this.source = source;
		this.oldObject = oldObject;
		this.newObject = newObject;
	}

	public TSSingleEventData(Object source)
	{
		this(source, null, null);
	}

	public Object getSource()
	{
		return source;
	}

	public Object getOldObject()
	{
		return oldObject;
	}

	public Object getNewObject()
	{
		return newObject;
	}
}
