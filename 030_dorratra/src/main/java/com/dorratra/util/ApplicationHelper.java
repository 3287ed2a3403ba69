package com.dorratra.util;

/**
 * Console side of reporting a failed application start.
 */
public class ApplicationHelper
{
	private ApplicationHelper()
	{
	}

	/**
	 * Prints each message on its own line to the error console.
	 */
	public static void printToConsole(String[] messages)
	{
		for (int i = 0; i < messages.length; i++)
		{
			System.err.println(messages[i]);
		}
	}
}
