package com.dorratra.introscope.agent;

/**
 * Thrown when the agent is asked for while it does not exist: it is not created yet, its creation
 * failed, or the creating thread was interrupted too often. This is a checked exception, so every
 * caller must handle the agent's absence.
 */
public class AgentNotAvailableException extends Exception
{
	private static final long serialVersionUID = -2961207354123573309L;

	/**
	 * Creates an <code>AgentNotAvailableException</code> with no detail message.
	 */
	public AgentNotAvailableException()
	{
		super();
	}

	/**
	 * Creates an <code>AgentNotAvailableException</code> with a detail message.
	 * @param message a descriptive message
	 */
	public AgentNotAvailableException(String message)
	{
		super(message);
	}
}
