package com.dorratra.introscope.spec.server.beans.alertext;

/**
 * Defines the interface for classes that consume Updates for some properties
 * for an Agent. These interfaces enables implementing classes to register 
 * with IStatusAgentSupport for receiving updates regarding that Agent.
 */
public interface IStatusAgentUpdateConsumer
{
	/**
	 * Invoked when the (Uni) AgentSnapshot is updated
	 * @param agentName name of the agent
	 * @param agentStatus opaque status object for this agent
	 */
	public void agentStatusUpdated(String agentName, AgentSnapshot agentStatus);
}
