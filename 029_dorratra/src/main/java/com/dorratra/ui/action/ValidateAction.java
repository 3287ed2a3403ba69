/*
 * Runs the validatable's check when triggered. A ValidationException becomes an
 * ExtendedActionException that keeps the validation exception as its root. The user message joins
 * the error prefix with the validation's own message, and that message, localized with fLocalizer,
 * is also the internal text. A successful check does nothing else.
 */
package com.dorratra.ui.action;

import com.dorratra.util.text.CompoundLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.event.ActionEvent;

/**
 * Validates something before the rest of a chain runs: invalid contents fail the action with the
 * prefix followed by what the validation requires.
 */
public class ValidateAction
	extends AOneWayExtendedAction<Object, Object>
{
	private static final long serialVersionUID = 1495106713565542127L;

	private final IStringLocalizer fLocalizer;

	private final IValidatable fValidatable;

	private final ILocalizableMessage fErrorPrefix;

	public ValidateAction(IStringLocalizer localizer, IValidatable validatable, ILocalizableMessage errorPrefix)
	{
		this(null, localizer, validatable, errorPrefix);
	}

	public ValidateAction(String name, IStringLocalizer localizer, IValidatable validatable, ILocalizableMessage errorPrefix)
	{
		super(name);
		fLocalizer = localizer;
		fValidatable = validatable;
		fErrorPrefix = errorPrefix;
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
		try
		{
			fValidatable.IValidatable_validate();
		}
		catch (ValidationException e)
		{
			ILocalizableMessage reason = e.ILocalizableException_getLocalizableMessage();
			// Prefix and reason both present give a CompoundLocalizableMessage of the prefix
			// followed by the reason. If only one is present, it is used alone; if neither is, the
			// message is null.
			ILocalizableMessage message = fErrorPrefix == null ? reason
				: reason == null ? fErrorPrefix : new CompoundLocalizableMessage(fErrorPrefix, reason);
			// With no message at all, the validation exception's own text becomes the internal
			// message.
			String internal = message != null ? message.ILocalizableMessage_getLocalizedMessage(fLocalizer) : e.getMessage();
			throw new ExtendedActionException(this, e, internal, message);
		}
	}
}
