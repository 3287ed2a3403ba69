/*
 * Opens a dialog built by the factory. Each trigger instantiates a new object and wraps any
 * factory failure in an ExtendedActionException with a localizable Dialog_Creation_Error message.
 * An AValidatableProducingModalDialog is set to MODELESS, given the consumable first if the action
 * is a consumer, and shown. Any other Window is packed and made visible, and any other object is
 * not shown. The action reads nothing back from the dialog.
 */
package com.dorratra.ui.action;

import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.util.IObjectFactory;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Opens a dialog built by the factory without waiting for it: the dialog does its own work when
 * the user accepts it. A consuming action hands the dialog its consumable first.
 */
public class NonModalDialogAction
	extends AOneWayExtendedAction<Object, Object>
{
	private static final long serialVersionUID = 2760587416049563390L;

	private final IStringLocalizer fLocalizer;

	private final IObjectFactory fDialogFactory;

	private Object fConsumable;

	public NonModalDialogAction(IStringLocalizer localizer, IObjectFactory dialogFactory, boolean isConsumer)
	{
		super();
		fLocalizer = localizer;
		fDialogFactory = dialogFactory;
		setIsConsumer(isConsumer);
	}

	public void IExtendedAction_setConsumable(Object consumable) throws ExtendedActionException
	{
		fConsumable = consumable;
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
		Object dialog;
		try
		{
			dialog = fDialogFactory.instantiate();
		}
		catch (Exception e)
		{
			// The factory exception is kept as the root exception, so getRootException and the log
			// can reach it.
			throw new ExtendedActionException(this, e, "the dialog could not be created: " + e,
				new SimpleLocalizableMessage("Dialog_Creation_Error"));
		}
		if (dialog instanceof AValidatableProducingModalDialog)
		{
			AValidatableProducingModalDialog producingDialog = (AValidatableProducingModalDialog) dialog;
			if (IExtendedAction_isConsumer())
			{
				// fConsumable holds whatever IExtendedAction_setConsumable last stored, and is
				// null if it was never called.
				producingDialog.setConsumable(fConsumable);
			}
			// Set before packAndShow so that the dialog is shown modeless.
			producingDialog.setModalityType(Dialog.ModalityType.MODELESS);
			producingDialog.packAndShow();
		}
		else if (dialog instanceof Window)
		{
			((Window) dialog).pack();
			((Window) dialog).setVisible(true);
		}
	}
}
