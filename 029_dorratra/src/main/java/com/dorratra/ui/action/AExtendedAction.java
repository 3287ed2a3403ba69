package com.dorratra.ui.action;

import com.dorratra.util.text.ILocalizableException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.wilyassert.Assertion;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Base of the extended actions. Subclasses do their work in {@link #doTriggerAction}; two-way
 * actions also undo and redo it. The name and icon are the Swing action's NAME and SMALL_ICON
 * values, so buttons and menu items built from the action show them.
 */
public abstract class AExtendedAction<C, P>
	extends AbstractAction
	implements IExtendedAction<C, P>
{
	private static final long serialVersionUID = 6473935133564306811L;

	/**
	 * Action type of an action that cannot be undone.
	 */
	public static final int kOneWayActionType = 0;

	/**
	 * Action type of an action that can be undone and redone.
	 */
	public static final int kTwoWayActionType = 1;

	private final int fActionType;

	private boolean fIsConsumer;
	private boolean fIsProducer;
	private boolean fCancelled;
	private boolean fTriggered;
	private boolean fTornDown;

	protected AExtendedAction(String name, int actionType)
	{
		this(name, null, actionType);
	}

	protected AExtendedAction(String name, Icon icon, int actionType)
	{
		super(name, icon);
		fActionType = actionType;
	}

	/**
	 * Does the work of the action.
	 */
	protected abstract void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException;

	/**
	 * Undoes the work; only two-way actions are undone.
	 */
	protected void doUndoAction() throws ExtendedActionException
	{
		Assertion.wilyAssert(false, "a one-way action cannot be undone");
	}

	/**
	 * Redoes the work; only two-way actions are redone.
	 */
	protected void doRedoAction() throws ExtendedActionException
	{
		Assertion.wilyAssert(false, "a one-way action cannot be redone");
	}

	/**
	 * Releases what the action holds; subclasses that register listeners remove them here and call
	 * super.
	 */
	protected void doTearDown()
	{
	}

	public int getActionType()
	{
		return fActionType;
	}

	// IExtendedAction

	public void IExtendedAction_triggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
		fCancelled = false;
		doTriggerAction(actionEvent);
		fTriggered = !fCancelled;
	}

	public void IExtendedAction_undoAction() throws ExtendedActionException
	{
		doUndoAction();
		fTriggered = false;
	}

	public void IExtendedAction_redoAction() throws ExtendedActionException
	{
		doRedoAction();
		fTriggered = true;
	}

	public boolean IExtendedAction_isUndoable()
	{
		return fActionType == kTwoWayActionType && fTriggered && !fCancelled;
	}

	public boolean IExtendedAction_isCancelled()
	{
		return fCancelled;
	}

	public boolean IExtendedAction_isConsumer()
	{
		return fIsConsumer;
	}

	public boolean IExtendedAction_isProducer()
	{
		return fIsProducer;
	}

	/**
	 * Actions that consume override this; the default ignores the object.
	 */
	public void IExtendedAction_setConsumable(C consumable) throws ExtendedActionException
	{
	}

	/**
	 * Actions that produce override this; the default produces nothing.
	 */
	public P IExtendedAction_getProduct() throws ExtendedActionException
	{
		return null;
	}

	public String IExtendedAction_getName()
	{
		return (String) getValue(NAME);
	}

	public void IExtendedAction_setName(String name)
	{
		putValue(NAME, name);
	}

	public Icon IExtendedAction_getIcon()
	{
		return (Icon) getValue(SMALL_ICON);
	}

	public void IExtendedAction_setIcon(Icon icon)
	{
		putValue(SMALL_ICON, icon);
	}

	public final void IExtendedAction_tearDown()
	{
		if (!fTornDown)
		{
			fTornDown = true;
			doTearDown();
		}
	}

	// java.awt.event.ActionListener

	/**
	 * Triggers the action from a button or menu item. A failure is reported on the error stream;
	 * wrap the action with {@link ErrorReportingExtendedActionWrapper} to show it to the user.
	 */
	public void actionPerformed(ActionEvent actionEvent)
	{
		try
		{
			IExtendedAction_triggerAction(actionEvent);
		}
		catch (ExtendedActionException e)
		{
			System.err.println("Action " + IExtendedAction_getName() + " failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	// java.lang.Object

	public Object clone() throws CloneNotSupportedException
	{
		AExtendedAction<?, ?> clone = (AExtendedAction<?, ?>) super.clone();
		clone.fTornDown = false;
		// the clone gets its own listeners
		clone.changeSupport = null;
		return clone;
	}

	public String toString()
	{
		return getClass().getName() + "[" + IExtendedAction_getName() + "]";
	}

	// helpers for the subclasses

	protected void setIsConsumer(boolean isConsumer)
	{
		fIsConsumer = isConsumer;
	}

	protected void setIsProducer(boolean isProducer)
	{
		fIsProducer = isProducer;
	}

	/**
	 * Marks the current trigger as cancelled: a compound action stops its chain, and the action is
	 * not recorded for undo.
	 */
	protected void setCancelled(boolean cancelled)
	{
		fCancelled = cancelled;
	}

	protected boolean isCancelled()
	{
		return fCancelled;
	}

	/**
	 * Marks the action as already done, so that the monitor records it for undo without triggering
	 * it again.
	 */
	protected void setTriggered(boolean triggered)
	{
		fTriggered = triggered;
	}

	protected boolean isTriggered()
	{
		return fTriggered;
	}

	/**
	 * Throws an ExtendedActionException for the exception: its user message is the exception's own
	 * localizable message when it has one, else its localized message.
	 */
	protected void throwExtendedActionExceptionFromGenericException(IStringLocalizer localizer, Exception exception)
		throws ExtendedActionException
	{
		throw getExtendedActionExceptionFromGenericException(localizer, exception);
	}

	/**
	 * @return the ExtendedActionException for the exception (see
	 *         {@link #throwExtendedActionExceptionFromGenericException}), e.g. to hand to an observer
	 */
	protected ExtendedActionException getExtendedActionExceptionFromGenericException(IStringLocalizer localizer,
		Exception exception)
	{
		if (exception instanceof ExtendedActionException)
		{
			return (ExtendedActionException) exception;
		}
		ILocalizableMessage userMessage = null;
		if (exception instanceof ILocalizableException)
		{
			userMessage = ((ILocalizableException) exception).ILocalizableException_getLocalizableMessage();
		}
		if (userMessage == null)
		{
			userMessage = new LocalizedMessage(exception.getLocalizedMessage() != null ? exception.getLocalizedMessage()
				: exception.getClass().getName());
		}
		return new ExtendedActionException(this, exception, exception.getMessage(), userMessage);
	}
}
