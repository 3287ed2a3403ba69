/*
 * Stand-in for Tom Sawyer Visualization's TSLabel (com.tomsawyer, not served by any registry): a text label of a graph object.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing;

import com.tomsawyer.graph.TSGraphObject;

public class TSLabel extends TSDNode
{
	private TSGraphObject ownerObject;

	public TSGraphObject getOwner()
	{
		return ownerObject;
	}

	public void setOwnerObject(TSGraphObject owner)
	{
		this.ownerObject = owner;
	}

	public String getText()
	{
		return getName();
	}

	public void setText(String text)
	{
		setName(text);
	}
}
