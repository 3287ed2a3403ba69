package com.dorratra.reporting.common;

/**
 * A value given for a report element's attribute is not valid for it (e.g. no date, or a start
 * after the end).
 */
public class AttributeValidationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AttributeValidationException(String message)
	{
		super(message);
	}
}
