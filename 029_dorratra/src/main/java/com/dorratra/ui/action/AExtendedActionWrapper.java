/*
 * Forwards trigger, undo, redo, consumable and product to one wrapped action, so subclasses can
 * add behaviour around it. A property-change listener on the wrapped action keeps the wrapper's
 * enabled state, and optionally its name and icon, in step. setWrappedExtendedAction moves that
 * listener when the wrapped action changes, and tear-down removes it and tears the wrapped action
 * down as well.
 */
package com.dorratra.ui.action;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * An action that stands in front of another: triggering, undo, redo, consuming and producing go
 * to the wrapped action, and the wrapper's enabled state follows it. Subclasses add behaviour
 * around the wrapped action's trigger.
 */
public abstract class AExtendedActionWrapper<C, P>
	extends AExtendedAction<C, P>
{
	private static final long serialVersionUID = -5052313599389416457L;

	private IExtendedAction fWrappedAction;

	private boolean fSyncNameAndIcon;

	/**
	 * Rebuilt for each clone, because an inner-class instance stays bound to the wrapper that
	 * created it.
	 */
	private transient PropertyChangeListener fWrappedListener = new WrappedListener();

	protected AExtendedActionWrapper(IExtendedAction wrappedAction)
	{
		this(wrappedAction, wrappedAction != null ? wrappedAction.IExtendedAction_getName() : null);
	}

	protected AExtendedActionWrapper(IExtendedAction wrappedAction, String name)
	{
		super(name, wrappedAction != null ? wrappedAction.IExtendedAction_getIcon() : null, kTwoWayActionType);
		// Field initializers have already run at this point, so the listener exists and can be
		// registered.
		setWrappedExtendedAction(wrappedAction);
	}

	protected IExtendedAction getWrappedExtendedAction()
	{
		return fWrappedAction;
	}

	/**
	 * Wraps another action (null wraps none, which disables the wrapper).
	 */
	protected void setWrappedExtendedAction(IExtendedAction wrappedAction)
	{
		if (fWrappedAction != null)
		{
			fWrappedAction.removePropertyChangeListener(fWrappedListener);
		}
		fWrappedAction = wrappedAction;
		if (fWrappedAction != null)
		{
			fWrappedAction.addPropertyChangeListener(fWrappedListener);
		}
		syncWithWrappedAction();
	}

	/**
	 * When on, the wrapper shows the wrapped action's name and icon.
	 */
	public void setSyncNameAndIcon(boolean syncNameAndIcon)
	{
		fSyncNameAndIcon = syncNameAndIcon;
		syncWithWrappedAction();
	}

	protected void syncWithWrappedAction()
	{
		// Calls the inherited setEnabled, because this class's override pushes the state into the
		// wrapped action and then calls back here, which would recurse without end.
		super.setEnabled(fWrappedAction != null && fWrappedAction.isEnabled());
		if (fSyncNameAndIcon && fWrappedAction != null)
		{
			IExtendedAction_setName(fWrappedAction.IExtendedAction_getName());
			IExtendedAction_setIcon(fWrappedAction.IExtendedAction_getIcon());
		}
	}

	public void setEnabled(boolean enabled)
	{
		if (fWrappedAction != null)
		{
			fWrappedAction.setEnabled(enabled);
		}
		syncWithWrappedAction();
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
		if (fWrappedAction == null)
		{
			// With nothing wrapped, the trigger counts as cancelled, so it is not recorded for
			// undo and a compound chain stops.
			setCancelled(true);
			return;
		}
		fWrappedAction.IExtendedAction_triggerAction(actionEvent);
		// Passing on the wrapped action's cancel lets callers of the wrapper see it.
		if (fWrappedAction.IExtendedAction_isCancelled())
		{
			setCancelled(true);
		}
	}

	protected void doUndoAction() throws ExtendedActionException
	{
		fWrappedAction.IExtendedAction_undoAction();
	}

	protected void doRedoAction() throws ExtendedActionException
	{
		fWrappedAction.IExtendedAction_redoAction();
	}

	public boolean IExtendedAction_isUndoable()
	{
		// This wrapper's own trigger must have gone through, and the wrapped action must itself be
		// undoable.
		return isTriggered() && !isCancelled() && fWrappedAction != null && fWrappedAction.IExtendedAction_isUndoable();
	}

	public boolean IExtendedAction_isConsumer()
	{
		return fWrappedAction != null && fWrappedAction.IExtendedAction_isConsumer();
	}

	public boolean IExtendedAction_isProducer()
	{
		return fWrappedAction != null && fWrappedAction.IExtendedAction_isProducer();
	}

	@SuppressWarnings("unchecked")
	public void IExtendedAction_setConsumable(C consumable) throws ExtendedActionException
	{
		if (fWrappedAction != null)
		{
			fWrappedAction.IExtendedAction_setConsumable(consumable);
		}
	}

	@SuppressWarnings("unchecked")
	public P IExtendedAction_getProduct() throws ExtendedActionException
	{
		return fWrappedAction != null ? (P) fWrappedAction.IExtendedAction_getProduct() : null;
	}

	protected void doTearDown()
	{
		if (fWrappedAction != null)
		{
			fWrappedAction.removePropertyChangeListener(fWrappedListener);
			// The wrapper owns the wrapped action, so tearing the wrapper down tears that action
			// down too.
			fWrappedAction.IExtendedAction_tearDown();
		}
		super.doTearDown();
	}

	public Object clone() throws CloneNotSupportedException
	{
		AExtendedActionWrapper<?, ?> clone = (AExtendedActionWrapper<?, ?>) super.clone();
		clone.fWrappedListener = clone.new WrappedListener();
		// super.clone copied the reference to the original's wrapped action; clearing it keeps
		// setWrappedExtendedAction from removing a listener from the original, and the clone then
		// wraps a clone of its own.
		clone.fWrappedAction = null;
		clone.setWrappedExtendedAction(fWrappedAction != null ? (IExtendedAction) fWrappedAction.clone() : null);
		return clone;
	}

	private class WrappedListener
		implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			// Any property change, not only enabled, triggers a resync, so name and icon changes
			// follow too.
			syncWithWrappedAction();
		}
	}
}
