/*
 * ESEException subtype whose four constructors cover each combination of an optional internal
 * message and an optional cause. Every constructor requires a user-facing localizable message, and
 * each passes its arguments straight to the matching ESEException constructor.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;

public class UnknownItemTypeException extends ESEException
{
	private static final long serialVersionUID = -4638541653087329244L;

	public UnknownItemTypeException(ILocalizableMessage userMessage)
	{
		super(userMessage);
	}

	public UnknownItemTypeException(Throwable cause,
		ILocalizableMessage userMessage)
	{
		super(cause, userMessage);
	}

	public UnknownItemTypeException(String internalMessage,
		ILocalizableMessage userMessage)
	{
		super(internalMessage, userMessage);
	}

	public UnknownItemTypeException(String internalMessage, Throwable cause,
		ILocalizableMessage userMessage)
	{
		super(internalMessage, cause, userMessage);
	}
}
