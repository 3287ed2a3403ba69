package com.dorratra.introscope.spec.agent.beans.remoteconfiguration;

import java.io.IOException;

/**
 * Thrown when remote configuration of the agent is turned off.
 */
public class DisabledException extends IOException
{
	private static final long serialVersionUID = -6615201795534000191L;

	public DisabledException(String message)
	{
		super(message);
	}
}
