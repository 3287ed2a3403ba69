package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * An exception indicating that a request could not be fulfilled because the sender did not have appropriate
 * permissions to perform the specified request.
 *  
 */
public class ESEPermissionException extends ESEException 
{
	private static final long serialVersionUID = -1470852923223850184L;

	/**
	 * Creates a new ESE permission exception.
	 * @param internalMessage Non-localized internal message.
	 * @param userMessage Localized user message.
	 */
	public ESEPermissionException(String internalMessage,
			ILocalizableMessage userMessage) 
	{
		// The only constructor. Both the internal text and the localizable user message must be
		// supplied.
		super(internalMessage, userMessage);
	}

	
}
