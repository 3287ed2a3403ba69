package com.dorratra.ui.action;

import com.dorratra.wilyassert.Assertion;

/**
 * An action whose effect (exit, logout, delete on the server ...) cannot be taken back: it is
 * never recorded for undo.
 */
public abstract class ADestructiveExtendedAction<C, P>
	extends ATwoWayExtendedAction<C, P>
{
	private static final long serialVersionUID = -4170941519598735525L;

	protected ADestructiveExtendedAction()
	{
		this(null);
	}

	protected ADestructiveExtendedAction(String name)
	{
		super(name);
	}

	public boolean IExtendedAction_isUndoable()
	{
		return false;
	}

	protected void doUndoAction() throws ExtendedActionException
	{
		Assertion.wilyAssert(false, "a destructive action cannot be undone");
	}
}
