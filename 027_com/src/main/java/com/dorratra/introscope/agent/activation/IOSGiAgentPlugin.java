package com.dorratra.introscope.agent.activation;

import com.dorratra.introscope.agent.IAgent;

/**
 * Creates a part of the agent for a running agent.
 */
public interface IOSGiAgentPlugin
{
	/**
	 * @return a new instance for the agent
	 */
	public IOSGiPlugin getInstance(IAgent agent) throws Throwable;

	public String getName();
}
