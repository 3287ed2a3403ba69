package com.dorratra.introscope.agent.extension;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a dynamic class does not have the expected type or constructor.
 */
public class InvalidDynamicClassException extends ALocalizableException
{
	private static final long serialVersionUID = 5120994823570140316L;

	/**
	 * @param message the internal message
	 * @param userMessage the message for the user
	 */
	public InvalidDynamicClassException(String message, ILocalizableMessage userMessage)
	{
		super(message, userMessage);
	}
}
