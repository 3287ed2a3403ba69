/*
 * Wraps another action so that its failures end with the user rather than the caller. Trigger,
 * undo and redo each delegate to the superclass and catch ExtendedActionException. reportException
 * then logs the failure as a warning through the module feedback and shows an error dialog titled
 * with the action's name. Only a failed trigger is marked cancelled; a failed undo or redo is
 * reported and otherwise left as it is.
 */
package com.dorratra.ui.action;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.WilyJDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Shows the user the failure of the wrapped action in an error dialog over the parent component,
 * logs it, and counts the trigger as cancelled instead of passing the exception on.
 */
public class ErrorReportingExtendedActionWrapper
	extends AExtendedActionWrapper<Object, Object>
{
	private static final long serialVersionUID = -6921564722419962140L;

	private final IGenericServices fGenericServices;

	private final Component fParentComponent;

	public ErrorReportingExtendedActionWrapper(IGenericServices genericServices, Component parentComponent,
		IExtendedAction wrappedAction)
	{
		super(wrappedAction);
		fGenericServices = genericServices;
		fParentComponent = parentComponent;
		// The wrapper's name and icon follow the wrapped action, so the dialog title and log
		// prefix show the wrapped action's name.
		setSyncNameAndIcon(true);
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
		try
		{
			super.doTriggerAction(actionEvent);
		}
		catch (ExtendedActionException e)
		{
			// The exception does not reach the caller, so the cancelled flag is the only sign that
			// the trigger failed.
			setCancelled(true);
			reportException(e);
		}
	}

	protected void doUndoAction() throws ExtendedActionException
	{
		try
		{
			super.doUndoAction();
		}
		catch (ExtendedActionException e)
		{
			reportException(e);
		}
	}

	protected void doRedoAction() throws ExtendedActionException
	{
		try
		{
			super.doRedoAction();
		}
		catch (ExtendedActionException e)
		{
			reportException(e);
		}
	}

	private void reportException(ExtendedActionException e)
	{
		// Built once and used as the dialog text; it is also the log text when the exception has
		// no internal message.
		String message = e.getEntireUserMessage(fGenericServices.IGenericServices_getStringLocalizer());
		fGenericServices.IGenericServices_getModuleFeedback().warn(
			IExtendedAction_getName() + ": " + (e.getMessage() != null ? e.getMessage() : message), e);
		WilyJDialog.showMessageDialog(fGenericServices, fParentComponent, message, IExtendedAction_getName(),
			JOptionPane.ERROR_MESSAGE);
	}
}
