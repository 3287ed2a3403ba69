/*
 * Callback told when an agent snapshot is added to or removed from a named management module.
 */
package com.dorratra.introscope.spec.server.beans.alertext;

public interface IInventoryAgentUpdatesConsumer {

	public void agentAdded(String manModuleName, AgentSnapshot agentSnapshot);
	public void agentRemoved(String manModuleName, AgentSnapshot agentSnapshot);

}
