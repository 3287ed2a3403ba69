package com.dorratra.util.validate;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when contents are not a valid regular expression; the message says why.
 */
public class RegexValidationException extends ValidationException
{
	private static final long serialVersionUID = 1L;

	public RegexValidationException(ILocalizableMessage reason)
	{
		super(reason);
	}
}
