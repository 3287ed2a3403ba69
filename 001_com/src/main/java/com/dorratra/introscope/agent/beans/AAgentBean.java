/*
 * Keeps one message service registered under the agent's qualified "host|process|name" and
 * replaces it whenever the agent reports a negotiated name change. activate takes the agent from
 * the bean descriptor and subscribes this bean; passivate unsubscribes and destroys the current
 * service. The create and destroy hooks do nothing here, so subclasses supply the real work.
 */
package com.dorratra.introscope.agent.beans;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.util.INameChangeListener;

public class AAgentBean extends AIsengardBean implements INameChangeListener
{
    private IAgent fAgent;
    private String fQualifiedAgentName;
    
    /**
     * Must run before any name change or passivate, since fAgent is null until set here.
     */
    public void activate() throws Exception
    {
        fAgent = (IAgent) getBeanDescriptor().getInstanceData();
        fAgent.IAgent_addNegotiatedNameChangeListener(this);
    }
    
    public void passivate()
    {
        fAgent.IAgent_removeNegotiatedNameChangeListener(this);
        // Null means no service is currently registered, so there is nothing to destroy.
        if (fQualifiedAgentName != null) destroyMessageService(fQualifiedAgentName);
        fQualifiedAgentName = null;
    }
    
    protected final IAgent getAgent()
    {
        return fAgent;
    }
    
    protected void createMessageService(String qualifiedAgentName) {}
    protected void destroyMessageService(String qualifiedAgentName) {}
    
    public synchronized void INameChangeListener_nameChanged(String newName)
    {
        String[] hostProcessAgent = fAgent.IAgent_getHostProcessAgentTriplet();
        String agentHost = hostProcessAgent[0];
        String agentProcess = hostProcessAgent[1];
        
        // For example, host "h", process "p" and name "n" give "h|p|n".
        String qualifiedAgentName = agentHost + "|" + agentProcess + "|" + newName;
        
        // A repeated notice for the same name leaves the existing service alone.
        if (qualifiedAgentName.equals(fQualifiedAgentName)) return;
        
        if (fQualifiedAgentName != null) destroyMessageService(fQualifiedAgentName);
        
        // The name is stored before creation so that a later passivate destroys this service.
        fQualifiedAgentName = qualifiedAgentName;
        createMessageService(fQualifiedAgentName);
    }
}
