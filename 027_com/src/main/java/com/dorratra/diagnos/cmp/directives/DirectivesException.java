/*
 * Abstract base for directives errors, carrying an internal message and a localizable user message
 * through ALocalizableException.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

public abstract class DirectivesException extends ALocalizableException
{
	public DirectivesException(String internalMessage, ILocalizableMessage userMessage)
	{
		super(internalMessage, userMessage);
	}
}
