package com.dorratra.reporting.common;

/**
 * A report could not be made from a template (its data could not be read, or the report could
 * not be filled).
 */
public class ReportingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ReportingException(String message)
	{
		super(message);
	}

	public ReportingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
