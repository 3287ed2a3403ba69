package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.util.exception.AChainingException;

/**
 * Thrown when an ARF message or connection cannot be handled.
 */
public class ArfException extends AChainingException
{
	private static final long serialVersionUID = -5513722079181266902L;

	public ArfException()
	{
		super();
	}

	public ArfException(String message)
	{
		super(message);
	}

	/**
	 * @param message a descriptive message
	 * @param cause the failure
	 */
	public ArfException(String message, Exception cause)
	{
		super(message, cause);
	}
}
