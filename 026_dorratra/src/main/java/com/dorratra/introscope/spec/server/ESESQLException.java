package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * An exception indicating that there was some kind of database error when attempting 
 * to perform an operation on behalf of an ESE API call.
 *  
 */
public class ESESQLException extends ESEException 
{

	private static final long serialVersionUID = 4190178823519017990L;

	/**
	 * Construct a new SQLException.
	 * @param message Localized exception message.
	 */
	public ESESQLException(ILocalizableMessage message) 
	{
		// User message only, with no internal text.
		super(message);
	}
	

	
	/**
	 * Construct a new SQLException.
	 * @param internalMessage Non-localized exception.
	 * @param userMessage Localized user message.
	 */
	public ESESQLException(String internalMessage, 
			ILocalizableMessage userMessage) 
	{
		// Pairs non-localized internal text with the localizable user message.
		super(internalMessage, userMessage);
	}

	
}
