package com.dorratra.util.validate;

import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Thrown when a field that must have contents is empty.
 */
public class ValidationNoContentsException extends ValidationException
{
	private static final long serialVersionUID = 1L;

	public ValidationNoContentsException()
	{
		super(new SimpleLocalizableMessage("Validation_No_Contents"));
	}
}
