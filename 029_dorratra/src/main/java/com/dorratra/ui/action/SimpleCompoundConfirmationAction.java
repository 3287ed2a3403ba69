package com.dorratra.ui.action;

import com.dorratra.ui.IGenericServices;

import java.awt.Component;

import javax.swing.Icon;

/**
 * Runs an action after the user confirmed it: a chain of a confirmation and the action, named
 * after the action.
 */
public class SimpleCompoundConfirmationAction
	extends CompoundExtendedAction
{
	private static final long serialVersionUID = 5263893466451981010L;

	public SimpleCompoundConfirmationAction(IGenericServices genericServices, Component parentComponent, String message,
		String title, int messageType, Icon icon, String[] options, String initialOption, IExtendedAction action)
	{
		super(action.IExtendedAction_getName(), action.IExtendedAction_getIcon());
		addExtendedAction(new ConfirmationAction(genericServices, parentComponent, message, title, messageType, icon,
			options, initialOption));
		addExtendedAction(action);
	}

	/**
	 * @param modalityType the ordinal of the confirmation dialog's Dialog.ModalityType
	 */
	public SimpleCompoundConfirmationAction(IGenericServices genericServices, Component parentComponent, String message,
		String title, int messageType, Icon icon, String[] options, String initialOption, IExtendedAction action,
		int modalityType)
	{
		super(action.IExtendedAction_getName(), action.IExtendedAction_getIcon());
		addExtendedAction(new ConfirmationAction(genericServices, parentComponent, message, title, messageType, icon,
			options, initialOption, modalityType));
		addExtendedAction(action);
	}
}
