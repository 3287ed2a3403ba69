package com.dorratra.util.datetime;

/**
 * Thrown when a date string can't be parsed, or a date is not valid where it is given.
 */
public class DateFormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DateFormatException(String message)
	{
		super(message);
	}
}
