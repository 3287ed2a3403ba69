package com.dorratra.util.resource;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.LocalizedMessage;

/**
 * Thrown when a named resource can't be found, read or written.
 */
public class InvalidResourceException extends ALocalizableException
{
	private static final long serialVersionUID = 1L;

	public InvalidResourceException(String message)
	{
		super(message, new LocalizedMessage(message));
	}

	public InvalidResourceException(String message, Throwable cause)
	{
		super(message, cause, new LocalizedMessage(message));
	}
}
