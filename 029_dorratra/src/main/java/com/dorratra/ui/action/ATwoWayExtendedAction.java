package com.dorratra.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * An extended action that can be undone and redone. Redoing triggers the action again unless the
 * subclass does it another way.
 */
public abstract class ATwoWayExtendedAction<C, P>
	extends AExtendedAction<C, P>
{
	private static final long serialVersionUID = 5346212683318364208L;

	protected ATwoWayExtendedAction()
	{
		this(null);
	}

	protected ATwoWayExtendedAction(String name)
	{
		super(name, kTwoWayActionType);
	}

	protected ATwoWayExtendedAction(String name, Icon icon)
	{
		super(name, icon, kTwoWayActionType);
	}

	protected abstract void doUndoAction() throws ExtendedActionException;

	protected void doRedoAction() throws ExtendedActionException
	{
		doTriggerAction((ActionEvent) null);
	}
}
