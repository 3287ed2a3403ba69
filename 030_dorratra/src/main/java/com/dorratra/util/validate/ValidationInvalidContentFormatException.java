package com.dorratra.util.validate;

import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Thrown when contents are not in the form required. It names that form: the key of its text, or the
 * text itself.
 */
public class ValidationInvalidContentFormatException extends ValidationException
{
	private static final long serialVersionUID = 1L;

	public ValidationInvalidContentFormatException(String requiredFormat)
	{
		super(new SimpleLocalizableMessage(requiredFormat));
	}
}
