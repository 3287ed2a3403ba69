package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when an ESE API is passed an AgentName that
 * already in use.
 * 
 */
public class DuplicateNameException extends NameException
{	
	
	
	
	private static final long serialVersionUID = -4212449926308023519L;

	/**
	 * Constructs the exception. 
	 * @param internalMessage Internal (developer) error message.
	 * @param userMessage Loclaized user error message. 
	 */
	public DuplicateNameException(String internalMessage, 
			ILocalizableMessage userMessage)
	{
		// There is no fixed key. The caller supplies both the internal text and the localizable
		// user message.
		super(internalMessage, userMessage);
	}
	
	
}
