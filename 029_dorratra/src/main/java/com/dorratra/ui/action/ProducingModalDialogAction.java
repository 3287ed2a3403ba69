package com.dorratra.ui.action;

import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.util.IObjectFactory;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.awt.event.ActionEvent;

/**
 * Asks the user for an object with a modal dialog: each trigger builds a new dialog with the
 * factory, hands it the consumable (for a consuming action), shows it, and produces what the user
 * accepted. Cancelling the dialog cancels the action.
 */
public class ProducingModalDialogAction
	extends AOneWayExtendedAction<Object, Object>
{
	private static final long serialVersionUID = -3834785127637893325L;

	private final IStringLocalizer fLocalizer;

	private final IObjectFactory fDialogFactory;

	private Object fConsumable;

	private Object fProduct;

	public ProducingModalDialogAction(IStringLocalizer localizer, IObjectFactory dialogFactory)
	{
		this(localizer, dialogFactory, false);
	}

	public ProducingModalDialogAction(IStringLocalizer localizer, IObjectFactory dialogFactory, boolean isConsumer)
	{
		super();
		fLocalizer = localizer;
		fDialogFactory = dialogFactory;
		setIsConsumer(isConsumer);
		setIsProducer(true);
	}

	public void IExtendedAction_setConsumable(Object consumable) throws ExtendedActionException
	{
		fConsumable = consumable;
	}

	public Object IExtendedAction_getProduct() throws ExtendedActionException
	{
		return fProduct;
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
		fProduct = null;
		AValidatableProducingModalDialog dialog;
		try
		{
			dialog = (AValidatableProducingModalDialog) fDialogFactory.instantiate();
		}
		catch (Exception e)
		{
			throw new ExtendedActionException(this, e, "the dialog could not be created: " + e,
				new SimpleLocalizableMessage("Dialog_Creation_Error"));
		}
		try
		{
			if (IExtendedAction_isConsumer())
			{
				dialog.setConsumable(fConsumable);
			}
			dialog.packAndShow();
			if (dialog.accepted())
			{
				fProduct = dialog.getProduction();
			}
			else
			{
				setCancelled(true);
			}
		}
		finally
		{
			dialog.programmaticallyForceClose();
		}
	}
}
