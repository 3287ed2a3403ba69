package com.dorratra.introscope.api.instrument.Exception;

/**
 * Thrown when the agent cannot be attached to a running JVM.
 */
public class AgentAttachException extends Exception
{
	private static final long serialVersionUID = -1520987035566237311L;

	public AgentAttachException(String message)
	{
		super(message);
	}

	public AgentAttachException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
