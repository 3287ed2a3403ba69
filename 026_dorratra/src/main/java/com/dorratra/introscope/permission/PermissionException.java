/*
 * Localizable exception for permission errors. The public constructor takes only a user-facing
 * message. The protected ones add an internal message, a cause or both, and pass everything
 * unchanged to ALocalizableException.
 */
package com.dorratra.introscope.permission;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

public final class PermissionException extends ALocalizableException
{
	private static final long serialVersionUID = -6898839587369553075L;

	public PermissionException(final ILocalizableMessage userMessage)
	{
		super(userMessage);
	}

	/**
	 * Because these variants are protected, code outside the package and its subclasses can only
	 * build the message-only form.
	 */
	protected PermissionException(final Throwable cause, final ILocalizableMessage userMessage)
	{
		super(cause, userMessage);
	}

	protected PermissionException(final String internalMessage, final ILocalizableMessage userMessage)
	{
		super(internalMessage, userMessage);
	}

	protected PermissionException(
		final String internalMessage,
		final Throwable cause,
		final ILocalizableMessage userMessage)
	{
		super(internalMessage, cause, userMessage);
	}
}
