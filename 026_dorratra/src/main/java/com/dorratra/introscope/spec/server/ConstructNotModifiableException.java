/*
 * Signals that a construct cannot be modified and carries both internal text and a localizable
 * user message. If the caller gives only the internal text, the user message defaults to the
 * generic Unknown_Error key, and the two-argument form passes both through unchanged.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class ConstructNotModifiableException extends ESEException
{
	private static final long serialVersionUID = -3303479083461626842L;

	public ConstructNotModifiableException(String internalMessage)
	{
		super(internalMessage, new SimpleLocalizableMessage("Unknown_Error"));
	}

	/**
	 * Create the exception with the given messages
	 * 
	 * @param internalMessage
	 * @param userMessage
	 */
	public ConstructNotModifiableException(String internalMessage, ILocalizableMessage userMessage)
	{
		super(internalMessage, userMessage);
	}
}
