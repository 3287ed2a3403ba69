package com.dorratra.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Gives the text of an exception for messages shown to the user.
 */
public class ExceptionParser
{
	private final Throwable fThrowable;

	public ExceptionParser(Throwable throwable)
	{
		fThrowable = throwable;
	}

	/**
	 * @return the exception with its stack trace and causes, as printStackTrace writes them
	 */
	public String getStackTrace()
	{
		StringWriter text = new StringWriter();
		PrintWriter writer = new PrintWriter(text);
		fThrowable.printStackTrace(writer);
		writer.flush();
		return text.toString();
	}
}
