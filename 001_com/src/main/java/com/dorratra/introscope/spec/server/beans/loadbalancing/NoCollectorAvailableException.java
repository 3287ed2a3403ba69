package com.dorratra.introscope.spec.server.beans.loadbalancing;

/**
 * Thrown when no collector can take the agent, or the handshake with it failed.
 */
public class NoCollectorAvailableException extends Exception
{
	private static final long serialVersionUID = 1750306812244902915L;

	public NoCollectorAvailableException()
	{
		super();
	}

	public NoCollectorAvailableException(String message)
	{
		super(message);
	}
}
