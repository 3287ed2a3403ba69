package com.dorratra.util.interactivecommand;

/**
 * Thrown when a command string can't be run.
 */
public class InteractiveCommandException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InteractiveCommandException(String message)
	{
		super(message);
	}
}
