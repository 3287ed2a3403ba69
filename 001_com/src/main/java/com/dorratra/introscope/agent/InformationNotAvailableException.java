package com.dorratra.introscope.agent;

/**
 * Thrown when a piece of runtime information, such as the CPU usage reporter, is not available in
 * this agent.
 */
public class InformationNotAvailableException extends Exception
{
	private static final long serialVersionUID = 6151437412875946283L;

	/**
	 * Creates an <code>InformationNotAvailableException</code> with no detail message.
	 */
	public InformationNotAvailableException()
	{
		super();
	}

	/**
	 * Creates an <code>InformationNotAvailableException</code> with a detail message.
	 * @param message a descriptive message
	 */
	public InformationNotAvailableException(String message)
	{
		super(message);
	}
}
