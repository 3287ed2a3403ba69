package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.Map;

/**
 * A service plugin of the agent (extension plugin type "service"): the service administrator
 * creates it and starts it with the agent and the parameters the profile gives it.
 */
public interface IAgentService
{
	/**
	 * @return the version of the service interface the service was written for
	 */
	int IAgentService_getServiceVersion();

	/**
	 * Starts the service.
	 * @param agent the agent
	 * @param parameters the parameters of the service
	 * @throws Exception if the service cannot start
	 */
	void IAgentService_startService(IAgent agent, Map parameters) throws Exception;
}
