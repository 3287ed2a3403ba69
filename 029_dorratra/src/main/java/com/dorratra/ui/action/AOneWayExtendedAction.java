/*
 * Base for actions of the one-way type, for which AExtendedAction's isUndoable returns false and
 * whose undo and redo are asserted against.
 */
package com.dorratra.ui.action;

import javax.swing.Icon;

/**
 * An extended action that cannot be undone.
 */
public abstract class AOneWayExtendedAction<C, P>
	extends AExtendedAction<C, P>
{
	private static final long serialVersionUID = -1286393405911340377L;

	protected AOneWayExtendedAction()
	{
		this(null);
	}

	protected AOneWayExtendedAction(String name)
	{
		super(name, kOneWayActionType);
	}

	protected AOneWayExtendedAction(String name, Icon icon)
	{
		super(name, icon, kOneWayActionType);
	}
}
