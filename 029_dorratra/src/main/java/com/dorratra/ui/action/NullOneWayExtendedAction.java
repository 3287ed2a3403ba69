package com.dorratra.ui.action;

import java.awt.event.ActionEvent;

/**
 * A one-way action that does nothing when triggered; subclasses use it as an enabled-state gate.
 */
public class NullOneWayExtendedAction
	extends AOneWayExtendedAction<Object, Object>
{
	private static final long serialVersionUID = 3338264604306339316L;

	public NullOneWayExtendedAction()
	{
		super();
	}

	public NullOneWayExtendedAction(String name)
	{
		super(name);
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
	}
}
