package com.dorratra.ui.action;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Runs a chain of actions as one. Each action is triggered in turn; the product of a producing
 * action is handed to the next consuming one, the chain's own consumable to the first, and the
 * product of the last is the chain's product. An action that cancels stops the chain. Passive
 * actions are not triggered: they only take part in the enabled state, which is on while this
 * action and every action in the chain are enabled. Undo undoes the triggered actions in reverse
 * order.
 */
public class CompoundExtendedAction
	extends AExtendedAction<Object, Object>
{
	private static final long serialVersionUID = 7718474063908316226L;

	private List<IExtendedAction> fActions = new ArrayList<IExtendedAction>();
	private List<IExtendedAction> fPassiveActions = new ArrayList<IExtendedAction>();
	private List<IExtendedAction> fTriggeredActions = new ArrayList<IExtendedAction>();

	private transient PropertyChangeListener fEnabledListener = new EnabledListener();

	private boolean fOwnEnabled = true;

	private Object fConsumable;
	private Object fProduct;

	public CompoundExtendedAction()
	{
		this(null);
	}

	public CompoundExtendedAction(String name)
	{
		this(name, null);
	}

	public CompoundExtendedAction(String name, Icon icon)
	{
		super(name, icon, kTwoWayActionType);
		syncEnabledState();
	}

	public void addExtendedAction(IExtendedAction action)
	{
		addExtendedAction(action, fActions.size());
	}

	/**
	 * Inserts the action at the position in the chain.
	 */
	public void addExtendedAction(IExtendedAction action, int index)
	{
		fActions.add(index, action);
		action.addPropertyChangeListener(fEnabledListener);
		syncEnabledState();
	}

	/**
	 * Adds an action that is never triggered and only gates the enabled state.
	 */
	public void addPassiveExtendedAction(IExtendedAction action)
	{
		fPassiveActions.add(action);
		action.addPropertyChangeListener(fEnabledListener);
		syncEnabledState();
	}

	/**
	 * Removes the action at the position from the chain; it is not torn down.
	 */
	public IExtendedAction removeExtendedAction(int index)
	{
		IExtendedAction action = fActions.remove(index);
		action.removePropertyChangeListener(fEnabledListener);
		syncEnabledState();
		return action;
	}

	public int getExtendedActionCount()
	{
		return fActions.size();
	}

	public IExtendedAction getExtendedAction(int index)
	{
		return fActions.get(index);
	}

	protected List<IExtendedAction> getExtendedActions()
	{
		return fActions;
	}

	public void setEnabled(boolean enabled)
	{
		fOwnEnabled = enabled;
		syncEnabledState();
	}

	/**
	 * Sets the enabled state from this action's own and the chain's.
	 */
	protected void syncEnabledState()
	{
		boolean enabled = fOwnEnabled && (isEnabledWhenEmpty() || !fActions.isEmpty());
		for (int i = 0; enabled && i < fActions.size(); i++)
		{
			enabled = fActions.get(i).isEnabled();
		}
		for (int i = 0; enabled && i < fPassiveActions.size(); i++)
		{
			enabled = fPassiveActions.get(i).isEnabled();
		}
		super.setEnabled(enabled);
	}

	/**
	 * @return whether the action is enabled while its chain is empty
	 */
	protected boolean isEnabledWhenEmpty()
	{
		return true;
	}

	protected void clearTriggeredActions()
	{
		fTriggeredActions.clear();
	}

	/**
	 * Notes that the action of the chain ran, so that undo and redo take it in.
	 */
	protected void recordTriggeredAction(IExtendedAction action)
	{
		fTriggeredActions.add(action);
	}

	public boolean IExtendedAction_isConsumer()
	{
		return super.IExtendedAction_isConsumer() || (!fActions.isEmpty() && fActions.get(0).IExtendedAction_isConsumer());
	}

	public boolean IExtendedAction_isProducer()
	{
		return super.IExtendedAction_isProducer()
			|| (!fActions.isEmpty() && fActions.get(fActions.size() - 1).IExtendedAction_isProducer());
	}

	public void IExtendedAction_setConsumable(Object consumable) throws ExtendedActionException
	{
		fConsumable = consumable;
	}

	public Object IExtendedAction_getProduct() throws ExtendedActionException
	{
		return fProduct;
	}

	public boolean IExtendedAction_isUndoable()
	{
		if (!isTriggered() || isCancelled())
		{
			return false;
		}
		for (IExtendedAction action : fTriggeredActions)
		{
			if (action.IExtendedAction_isUndoable())
			{
				return true;
			}
		}
		return false;
	}

	public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
		fTriggeredActions.clear();
		Object passed = fConsumable;
		boolean havePassed = fConsumable != null;
		for (IExtendedAction action : new ArrayList<IExtendedAction>(fActions))
		{
			if (action.IExtendedAction_isConsumer() && havePassed)
			{
				action.IExtendedAction_setConsumable(passed);
			}
			action.IExtendedAction_triggerAction(actionEvent);
			if (action.IExtendedAction_isCancelled())
			{
				setCancelled(true);
				return;
			}
			fTriggeredActions.add(action);
			if (action.IExtendedAction_isProducer())
			{
				passed = action.IExtendedAction_getProduct();
				havePassed = true;
			}
		}
		fProduct = passed;
	}

	protected void doUndoAction() throws ExtendedActionException
	{
		for (int i = fTriggeredActions.size() - 1; i >= 0; i--)
		{
			IExtendedAction action = fTriggeredActions.get(i);
			if (action.IExtendedAction_isUndoable())
			{
				action.IExtendedAction_undoAction();
			}
		}
	}

	protected void doRedoAction() throws ExtendedActionException
	{
		for (IExtendedAction action : fTriggeredActions)
		{
			if (action instanceof AExtendedAction && ((AExtendedAction<?, ?>) action).getActionType() == kTwoWayActionType)
			{
				action.IExtendedAction_redoAction();
			}
		}
	}

	protected void doTearDown()
	{
		for (IExtendedAction action : fActions)
		{
			action.removePropertyChangeListener(fEnabledListener);
			action.IExtendedAction_tearDown();
		}
		for (IExtendedAction action : fPassiveActions)
		{
			action.removePropertyChangeListener(fEnabledListener);
			action.IExtendedAction_tearDown();
		}
		fTriggeredActions.clear();
		super.doTearDown();
	}

	/**
	 * Clones the chain with clones of its actions, so the copy can be triggered, undone and torn
	 * down on its own.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		CompoundExtendedAction clone = (CompoundExtendedAction) super.clone();
		clone.fEnabledListener = clone.new EnabledListener();
		clone.fActions = new ArrayList<IExtendedAction>();
		clone.fPassiveActions = new ArrayList<IExtendedAction>();
		clone.fTriggeredActions = new ArrayList<IExtendedAction>();
		for (IExtendedAction action : fActions)
		{
			IExtendedAction actionClone = (IExtendedAction) action.clone();
			clone.fActions.add(actionClone);
			actionClone.addPropertyChangeListener(clone.fEnabledListener);
			if (fTriggeredActions.contains(action))
			{
				clone.fTriggeredActions.add(actionClone);
			}
		}
		for (IExtendedAction action : fPassiveActions)
		{
			IExtendedAction actionClone = (IExtendedAction) action.clone();
			clone.fPassiveActions.add(actionClone);
			actionClone.addPropertyChangeListener(clone.fEnabledListener);
		}
		return clone;
	}

	private class EnabledListener
		implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			if ("enabled".equals(event.getPropertyName()))
			{
				syncEnabledState();
			}
		}
	}
}
