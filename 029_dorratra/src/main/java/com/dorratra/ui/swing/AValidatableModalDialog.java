package com.dorratra.ui.swing;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.ValidateAction;
import com.dorratra.util.text.CompoundLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * A modal dialog whose contents are validated before it is accepted: the validate-and-accept
 * action shows what is wrong and leaves the dialog open.
 */
public abstract class AValidatableModalDialog
	extends AGenericModalDialog
	implements IValidatable
{
	private static final long serialVersionUID = 6227453016000305000L;

	protected AValidatableModalDialog(IGenericServices genericServices, Component parentComponent)
	{
		super(genericServices, parentComponent);
	}

	protected AValidatableModalDialog(IGenericServices genericServices, Component parentComponent, String title)
	{
		super(genericServices, parentComponent, title);
	}

	protected AValidatableModalDialog(IGenericServices genericServices, Component parentComponent, String title,
		Dialog.ModalityType modalityType)
	{
		super(genericServices, parentComponent, title, modalityType);
	}

	/**
	 * @return what validates the dialog's contents, null for nothing
	 */
	protected IValidatable getValidatable()
	{
		return null;
	}

	public void IValidatable_validate() throws ValidationException
	{
		IValidatable_validate(0);
	}

	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException
	{
		IValidatable validatable = getValidatable();
		if (validatable != null && validatable != this)
		{
			validatable.IValidatable_validate(validationConstraintFlags);
		}
	}

	/**
	 * @param errorTitle the title of the message shown when validation fails
	 * @param errorPrefix put before what validation reports, may be null
	 * @return an action that accepts the dialog when its contents are valid
	 */
	protected IExtendedAction getValidateAndAcceptAction(String errorTitle, ILocalizableMessage errorPrefix)
	{
		// a compound (BundledConstructCreationModalDialog enables and disables it as one)
		CompoundExtendedAction action = new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"));
		action.addExtendedAction(new ValidateAndAcceptAction(errorTitle, errorPrefix));
		return action;
	}

	/**
	 * @param name the name of the action
	 * @param errorPrefix put before what validation reports, may be null
	 * @return an action that fails (with that message) while the dialog's contents are not valid
	 */
	protected IExtendedAction getValidateAction(String name, ILocalizableMessage errorPrefix)
	{
		return new ValidateAction(name, getStringLocalizer(), this, errorPrefix);
	}

	private class ValidateAndAcceptAction
		extends AOneWayExtendedAction<Object, Object>
	{
		private static final long serialVersionUID = -4522914718815707735L;

		private final String fErrorTitle;

		private final ILocalizableMessage fErrorPrefix;

		ValidateAndAcceptAction(String errorTitle, ILocalizableMessage errorPrefix)
		{
			super(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"));
			fErrorTitle = errorTitle;
			fErrorPrefix = errorPrefix;
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			try
			{
				IValidatable validatable = getValidatable();
				if (validatable != null)
				{
					validatable.IValidatable_validate();
				}
			}
			catch (ValidationException e)
			{
				ILocalizableMessage reason = e.ILocalizableException_getLocalizableMessage();
				ILocalizableMessage message = fErrorPrefix == null ? reason
					: reason == null ? fErrorPrefix : new CompoundLocalizableMessage(fErrorPrefix, reason);
				String text = message != null ? message.ILocalizableMessage_getLocalizedMessage(getStringLocalizer())
					: e.getMessage();
				showMessageDialog(getGenericServices(), getSurrogateDialog(), text, fErrorTitle, JOptionPane.ERROR_MESSAGE);
				setCancelled(true);
				return;
			}
			AValidatableModalDialog.this.accept();
		}
	}
}
