package com.dorratra.introscope.agent.environment;

/**
 * Gives the agent information from the application server it runs in, such as the name the
 * server's own naming suggests for the agent. Set once on the environment administrator.
 */
public interface IAppserverEnvironmentInfoCallback
{
	/**
	 * @return the agent name made from the application server's environment
	 * @throws CallbackFailedTemporarilyException if the name cannot be made yet; the agent asks
	 * again later
	 * @throws CallbackFailedPermanentlyException if the name can never be made
	 */
	public String IAppserverEnvironmentInfoCallback_getAgentName() throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException;
}
