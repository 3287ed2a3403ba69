package com.dorratra.introscope.spec.agent.beans.remoteconfiguration;

import java.io.IOException;

/**
 * Thrown when a file may not be configured remotely.
 */
public class DisallowedException extends IOException
{
	private static final long serialVersionUID = 2838418651294862007L;

	public DisallowedException(String message)
	{
		super(message);
	}
}
