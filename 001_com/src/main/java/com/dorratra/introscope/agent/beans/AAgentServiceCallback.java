/*
 * Keeps a messaging service registered under the agent's qualified name and replaces it when the
 * agent reports a new name. The constructor subscribes to name changes. Each change destroys the
 * old service and creates one for the new name. Teardown unsubscribes and destroys the current
 * service, and subclasses supply the create and destroy steps.
 */
package com.dorratra.introscope.agent.beans;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.INameChangeListener;

public abstract class AAgentServiceCallback implements INameChangeListener {
	private String fQualifiedAgentName;
	private final IAgent fAgent;
	
	public AAgentServiceCallback(IAgent agent) {		
		fAgent = agent;
		fAgent.IAgent_addNameChangeListener(this);
	}
    
	public final void INameChangeListener_nameChanged(String newName) {
        String[] hostProcessAgent = fAgent.IAgent_getHostProcessAgentTriplet();
        String agentHost = hostProcessAgent[0];
        String agentProcess = hostProcessAgent[1];

		// Null until the first name change arrives, so nothing is destroyed then.
		if (fQualifiedAgentName != null)
			destroyMessageService(fQualifiedAgentName);
		// Host "web1", process "P" and name "A" give "web1|P|A".
		fQualifiedAgentName = agentHost + "|" + agentProcess + "|" + newName;

		createMessageService(fQualifiedAgentName);
	}
    
	abstract protected void createMessageService(String qualifiedAgentName);
	abstract protected void destroyMessageService(String qualifiedAgentName);
    
	/**
	 * Stops listening for name changes and destroys the local messaging service 
	 */
	public void teardown() {
		fAgent.IAgent_removeNameChangeListener(this);
		destroyMessageService(fQualifiedAgentName);
	}
}
