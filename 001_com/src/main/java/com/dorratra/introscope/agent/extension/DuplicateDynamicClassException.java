package com.dorratra.introscope.agent.extension;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a dynamic class is registered under a name that is taken.
 */
public class DuplicateDynamicClassException extends ALocalizableException
{
	private static final long serialVersionUID = -2384907720161650914L;

	/**
	 * @param message the internal message
	 * @param userMessage the message for the user
	 */
	public DuplicateDynamicClassException(String message, ILocalizableMessage userMessage)
	{
		super(message, userMessage);
	}
}
