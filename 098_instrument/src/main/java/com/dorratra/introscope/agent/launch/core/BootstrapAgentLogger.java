package com.dorratra.introscope.agent.launch.core;

/**
 * Hands out the one log of the bootstrap launcher.
 */
public final class BootstrapAgentLogger
{
	private static final Logger kLogger = new Logger("IntroscopeAgent.Bootstrap");

	private BootstrapAgentLogger()
	{
	}

	public static Logger getLogger()
	{
		return kLogger;
	}
}
