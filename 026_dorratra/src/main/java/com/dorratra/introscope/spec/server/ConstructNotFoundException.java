package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Signals that a requested construct does not exist.
 */
public class ConstructNotFoundException extends ESEException
{
	private static final long serialVersionUID = 5866050533947823857L;

	public ConstructNotFoundException()
	{
		// Generic message used when the construct type is not known.
		super(new SimpleLocalizableMessage("Construct_Not_Found_Generic_Error"));
	}
	
	/**
	 * @param constructTypeNameSingularLocalizationKey localization key of the singular name of the construct type you were looking for
	 */
	public ConstructNotFoundException(String constructTypeNameSingularLocalizationKey)
	{
		// The key is localized on its own and then inserted into the Construct_Not_Found_Error
		// format. The caller passes a key, not display text.
		super(new FormattedLocalizableMessage("Construct_Not_Found_Error", new SimpleLocalizableMessage(constructTypeNameSingularLocalizationKey)));
	}
	
	/**
	 * Create the exception with the given messages
	 * 
	 * @param internalMessage
	 * @param userMessage
	 */
	public ConstructNotFoundException(String internalMessage, ILocalizableMessage userMessage)
	{
		super(internalMessage, userMessage);
	}

	/**
	 * Wraps another ESEException, leaving its message handling to ESEException.
	 */
	public ConstructNotFoundException(ESEException t)
	{
		super(t);
	}
}
