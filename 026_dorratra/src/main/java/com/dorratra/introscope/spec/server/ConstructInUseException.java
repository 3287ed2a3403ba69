/*
 * Signals that a construct is in use. The one-argument form pairs the internal text with the
 * generic Unknown_Error user message; the other takes the caller's message.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class ConstructInUseException extends ESEException
{
	private static final long serialVersionUID = 7584202667888537999L;

	public ConstructInUseException(String internalMessage)
	{
		super(internalMessage, new SimpleLocalizableMessage("Unknown_Error"));
	}

	public ConstructInUseException(String internalMessage, ILocalizableMessage message)
	{
		super(internalMessage, message);
	}

}
