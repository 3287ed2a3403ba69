package com.dorratra.ui.action;

import java.awt.event.ActionEvent;

/**
 * An action that does nothing when triggered or undone. It serves as a gate: subclasses set its
 * enabled state from what they watch, and chains that hold it are enabled only while it is.
 */
public class NullExtendedAction
	extends ATwoWayExtendedAction<Object, Object>
{
	private static final long serialVersionUID = -2402016938926227062L;

	public NullExtendedAction()
	{
		this(true);
	}

	public NullExtendedAction(boolean enabled)
	{
		super();
		setEnabled(enabled);
	}

	public NullExtendedAction(String name)
	{
		super(name);
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
	}

	protected void doUndoAction() throws ExtendedActionException
	{
	}

	protected void doRedoAction() throws ExtendedActionException
	{
	}
}
