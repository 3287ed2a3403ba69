/*
 * Gates a chain on the user's answer to an option dialog. Triggering shows the dialog through
 * WilyJDialog with the stored message, title, icon and options, then marks the trigger cancelled
 * unless the first option came back. Every value is fixed at construction. The eight-argument
 * constructor passes -1 for the modality, which keeps WilyJDialog's default, so the dialog shows
 * the same prompt on each trigger.
 */
package com.dorratra.ui.action;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.WilyJDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Asks the user to confirm: it shows an option dialog and cancels unless the first option is
 * chosen.
 */
public class ConfirmationAction
	extends AOneWayExtendedAction<Object, Object>
{
	private static final long serialVersionUID = -7008101963322883283L;

	private final IGenericServices fGenericServices;
	private final Component fParentComponent;
	private final String fMessage;
	private final String fTitle;
	private final int fMessageType;
	private final Icon fIcon;
	private final String[] fOptions;
	private final String fInitialOption;
	/**
	 * A negative value selects the WilyJDialog overload without a modality argument; zero or more
	 * is passed on as given.
	 */
	private final int fModalityType;

	public ConfirmationAction(IGenericServices genericServices, Component parentComponent, String message, String title,
		int messageType, Icon icon, String[] options, String initialOption)
	{
		this(genericServices, parentComponent, message, title, messageType, icon, options, initialOption, -1);
	}

	/**
	 * @param modalityType the ordinal of the dialog's Dialog.ModalityType; -1 for the default
	 */
	public ConfirmationAction(IGenericServices genericServices, Component parentComponent, String message, String title,
		int messageType, Icon icon, String[] options, String initialOption, int modalityType)
	{
		super(title);
		fModalityType = modalityType;
		fGenericServices = genericServices;
		fParentComponent = parentComponent;
		fMessage = message;
		fTitle = title;
		fMessageType = messageType;
		fIcon = icon;
		fOptions = options;
		fInitialOption = initialOption;
	}

	protected IGenericServices getGenericServices()
	{
		return fGenericServices;
	}

	/**
	 * Shows the dialog.
	 *
	 * @return true when the user chose the first option
	 */
	protected boolean promptUserForConfirmation()
	{
		// Both branches pass DEFAULT_OPTION, so the buttons come from fOptions. The modality
		// overload is used only for a non-negative fModalityType; for example, -1 takes the first
		// branch.
		int choice = (fModalityType < 0)
			? WilyJDialog.showOptionDialog(fGenericServices, fParentComponent, fMessage, fTitle,
				javax.swing.JOptionPane.DEFAULT_OPTION, fMessageType, fIcon, fOptions, fInitialOption)
			: WilyJDialog.showOptionDialog(fGenericServices, fParentComponent, fMessage, fTitle,
				javax.swing.JOptionPane.DEFAULT_OPTION, fMessageType, fIcon, fOptions, fInitialOption, fModalityType);
		// Index 0 is the first entry of fOptions, and any other returned value counts as a
		// refusal.
		return choice == 0;
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
		// No exception is thrown on refusal; callers tell a refusal from a confirmation only by
		// IExtendedAction_isCancelled.
		setCancelled(!promptUserForConfirmation());
	}
}
