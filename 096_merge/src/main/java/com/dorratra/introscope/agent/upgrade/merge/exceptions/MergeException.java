package com.dorratra.introscope.agent.upgrade.merge.exceptions;

/**
 * Raised when a merge cannot go on: a missing directory, archive or rules file, or an I/O failure
 * while merging. The message is meant to be shown to the user as it is.
 */
public class MergeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MergeException(String message)
	{
		super(message);
	}

	public MergeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
