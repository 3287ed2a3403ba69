/*
 * Stand-in for Tom Sawyer Visualization's TSMouseActionEvent (com.tomsawyer, not served by any registry): the event a tool hands to the action of a mouse action element.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.swing.tool;

import java.awt.event.ActionEvent;

public class TSMouseActionEvent extends ActionEvent
{
	private static final long serialVersionUID = 1L;

	private boolean consumed;

	public TSMouseActionEvent(Object source, String command)
	{
		super(source, ACTION_PERFORMED, command);
	}

	public void consume()
	{
		consumed = true;
	}

	public boolean isConsumed()
	{
		return consumed;
	}
}
