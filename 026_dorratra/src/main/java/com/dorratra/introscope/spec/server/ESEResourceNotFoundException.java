package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * An Exception indicating that the ESE operation could not be completed successfully
 * because one of its required resources could not be found. 
 * Please note that this exception might be thrown distributedly, 
 * hence references to objects must be serializable or externalizable by isengard.
 */
@Deprecated
public class ESEResourceNotFoundException extends ESEException
{
	/**
	 * Create a ESE resource not found exception.
	 * @param userMessage Localized user message.
	 */
	public ESEResourceNotFoundException(ILocalizableMessage userMessage)
	{
		// Carries only a localizable user message, with no internal text.
		super(userMessage);
	}

	/**
	 * Create a ESE resource not found exception.
	 * @param internalMessage Non-localized internal message.
	 * @param userMessage Localized user message.
	 */
	public ESEResourceNotFoundException(String internalMessage,
	ILocalizableMessage userMessage)
	{
		super(internalMessage, userMessage);
	}
	
	/**
     * Create a ESE resource not found exception from an ESEException
     * @param t Cause
     */
    public ESEResourceNotFoundException(ESEException t)
    {
        // Public wrapping accepts only an ESEException cause.
        super(t);
    }

	/**
	 * Creates a new ESE resource not found exception.
	 * @param t Cause
	 */
	protected ESEResourceNotFoundException(Throwable t)
	{
		// Any Throwable can be a cause, but this constructor is protected, so only subclasses and
		// this package can use it.
		super(t);
	}
}
