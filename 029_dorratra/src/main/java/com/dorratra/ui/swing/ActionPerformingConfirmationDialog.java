package com.dorratra.ui.swing;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Asks the user to choose one of several actions (e.g. Save, Save As, No) and performs the chosen
 * one.
 */
public class ActionPerformingConfirmationDialog
{
	private ActionPerformingConfirmationDialog()
	{
	}

	public static boolean showActionPerformingConfirmationDialog(IGenericServices genericServices, Component parent,
		String title, String prompt, IExtendedAction[] actions, int defaultActionIndex, boolean includeCancel)
	{
		return showActionPerformingConfirmationDialog(genericServices, parent, title, prompt, actions, defaultActionIndex,
			includeCancel, false);
	}

	/**
	 * Shows a dialog with one button per action (named after it) and, if asked, a cancel button.
	 *
	 * @param recordInActionMonitor whether the chosen action goes through the extended action monitor
	 *        (its undo history) rather than being triggered directly
	 * @return true when an action was chosen and performed without being cancelled or failing; false
	 *         when the user cancelled or closed the dialog
	 */
	public static boolean showActionPerformingConfirmationDialog(IGenericServices genericServices, Component parent,
		String title, String prompt, IExtendedAction[] actions, int defaultActionIndex, boolean includeCancel,
		boolean recordInActionMonitor)
	{
		int count = actions.length + (includeCancel ? 1 : 0);
		String[] options = new String[count];
		for (int i = 0; i < actions.length; i++)
		{
			options[i] = actions[i].IExtendedAction_getName();
		}
		if (includeCancel)
		{
			options[count - 1] = genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel");
		}
		Object initial = ((defaultActionIndex >= 0) && (defaultActionIndex < count)) ? options[defaultActionIndex] : null;
		int choice = WilyJDialog.showOptionDialog(genericServices, parent, prompt, title, JOptionPane.DEFAULT_OPTION,
			JOptionPane.QUESTION_MESSAGE, null, options, initial);
		if ((choice < 0) || (choice >= actions.length))
		{
			return false;
		}
		IExtendedAction action = actions[choice];
		if (recordInActionMonitor)
		{
			genericServices.IGenericServices_getExtendedActionMonitor().addExtendedAction(action);
			return !action.IExtendedAction_isCancelled();
		}
		try
		{
			action.IExtendedAction_triggerAction(null);
		}
		catch (ExtendedActionException e)
		{
			genericServices.IGenericServices_getModuleFeedback().verbose(e);
			return false;
		}
		return !action.IExtendedAction_isCancelled();
	}
}
