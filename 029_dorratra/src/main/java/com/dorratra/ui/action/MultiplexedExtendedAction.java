package com.dorratra.ui.action;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Triggers several actions side by side with the same consumable, e.g. one command on every
 * selected item. It is enabled while it holds actions and all of them are enabled; it is named
 * after the first one.
 */
public class MultiplexedExtendedAction
	extends CompoundExtendedAction
{
	private static final long serialVersionUID = -1512637087592009497L;

	private Object fConsumable;
	private boolean fHasConsumable;

	public MultiplexedExtendedAction()
	{
		super();
	}

	public MultiplexedExtendedAction(List actions)
	{
		super(actions != null && !actions.isEmpty() ? ((IExtendedAction) actions.get(0)).IExtendedAction_getName() : null);
		if (actions != null)
		{
			for (Object action : actions)
			{
				addExtendedAction((IExtendedAction) action);
			}
		}
	}

	protected boolean isEnabledWhenEmpty()
	{
		return false;
	}

	public boolean IExtendedAction_isProducer()
	{
		return false;
	}

	public void IExtendedAction_setConsumable(Object consumable) throws ExtendedActionException
	{
		fConsumable = consumable;
		fHasConsumable = true;
	}

	public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
		clearTriggeredActions();
		for (IExtendedAction action : getExtendedActions())
		{
			if (fHasConsumable && action.IExtendedAction_isConsumer())
			{
				action.IExtendedAction_setConsumable(fConsumable);
			}
			action.IExtendedAction_triggerAction(actionEvent);
			recordTriggeredAction(action);
		}
	}
}
