package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Descriptor exception generated while reading/parsing the ESE apps configuration
 *
 * 
 */
public class ESEDescriptorException extends ESEException
{
	/**
	 * This value must stay fixed, or serialized instances from existing streams will no longer
	 * match this class.
	 */
	private static final long serialVersionUID = 193549015564126064L;

	/**
	 * Constructor
	 */
	public ESEDescriptorException()
	{
		// With no details given, the generic "Descriptor_Error" key is used as the user message.
		super(new SimpleLocalizableMessage("Descriptor_Error"));
	}
	
	/**
	 * Constructor by message
	 * 
	 * @param internalUserMessage The message
	 */
	public ESEDescriptorException(String internalUserMessage)
	{
		// The text is wrapped in a LocalizedMessage, whereas the no-argument constructor passes a
		// key to SimpleLocalizableMessage.
		super(new LocalizedMessage(internalUserMessage));	
	}

	/**
	 * Constructor by user message
	 * 
	 * @param userMessage The localizable user message
	 */
	public ESEDescriptorException(ILocalizableMessage userMessage)
	{
		super(userMessage);
	}
	
	/**
	 * Constructor by cause and user message
	 * 
	 * @param cause The cause
	 * @param userMessage The localizable user message
	 */
	public ESEDescriptorException(Throwable cause, ILocalizableMessage userMessage)
	{
		super(cause, userMessage);
	}
	
	/**
	 * Constructor by ESEException
	 * 
	 * @param t The ESEException
	 */
	public ESEDescriptorException(ESEException t)
	{
		super(t);
	}

	/**
	 * Constructor by internal and user message
	 * 
	 * @param internalMessage The internal message
	 * @param message The localizable user message
	 */
	public ESEDescriptorException(String internalMessage, ILocalizableMessage message)
	{
		// validateAndInitialize uses this form: an English internal message, plus a user message
		// built from a localization key and the descriptor name.
		super(internalMessage, message);
	}
	
	/**
	 * Constructor by internal message, cause, and user message
	 * 
	 * @param internalMessage The internal message
	 * @param cause The cause
	 * @param userMessage The localizable user message
	 */
	public ESEDescriptorException(String internalMessage, Throwable cause, ILocalizableMessage userMessage)
	{
		super(internalMessage, cause, userMessage);
	}
}
