/*
 * Stand-in for Tom Sawyer Visualization's action registry of window input tools (com.tomsawyer, not served by any registry): the actions a tool runs when the mouse acts on a composite UI mouse action element naming them.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.swing.tool;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

public class TSActionFactory
{
	private final Map<String, Action> actions = new HashMap<String, Action>();

	public void registerActionListener(String name, Action action)
	{
		actions.put(name, action);
	}

	public Action getAction(String name)
	{
		return actions.get(name);
	}

	/** Runs the named action with a mouse action event from the source; false when none is registered. */
	public boolean fire(String name, Object source)
	{
		Action action = actions.get(name);
		if (action == null)
		{
			return false;
		}
		action.actionPerformed(new TSMouseActionEvent(source, name));
		return true;
	}
}
