/*
 * Pushes per-collector disallow and deny notices to a registered IAgentDisallowNotification
 * callback. Each method casts getInterface() to that interface and calls one of its methods with
 * the same arguments. Several wrapper names differ from their targets: for example,
 * noticeAgentDisallowed calls noticeDisallowedAgentAdded and clearDeniedAgents calls
 * noticeDeniedAgentsRemoved. Only the disallowed and denied notices have wrappers here; none of
 * the allowed-agent methods do.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancer;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.HashMap;
import java.util.HashSet;

public class AgentDisallowNotificationConnector extends CallbackConnector {

    public AgentDisallowNotificationConnector(PostOffice po, AgentDisallowNotification notification,
            ICallbackConnectorCloseNotification closeNotification) throws EndpointNotFoundException {
        // Unlike the cluster connector, a close notification is handed to the superclass along
        // with the callback and the interface class.
        super(po, notification, IAgentDisallowNotification.class, closeNotification);

    }

    public void noticeAgentDisallowed(AgentName disallowedAgent, Long disallowedTime) throws ConnectionException {
        ((IAgentDisallowNotification) getInterface()).noticeDisallowedAgentAdded(disallowedAgent, disallowedTime);
    }

    public void noticeAgentsDisallowed(HashMap<AgentName, Long> disallowedAgents) throws ConnectionException {
        ((IAgentDisallowNotification) getInterface()).noticeDisallowedAgentsAdded(disallowedAgents);
    }

    public void noticeAgentDisallowedRemoved(AgentName disconnectedAgents, Long disallowedTime) throws ConnectionException {
        ((IAgentDisallowNotification) getInterface()).noticeDisallowedAgentRemoved(disconnectedAgents, disallowedTime);
    }

    /**
     * Shares its name with the single-agent overload above; Java picks this one when a map of
     * agent to time is passed.
     */
    public void noticeAgentDisallowedRemoved(HashMap<AgentName, Long> disconnectedAgents) throws ConnectionException {
        ((IAgentDisallowNotification) getInterface()).noticeDisallowedAgentRemoved(disconnectedAgents);
    }

    public void noticeAgentDenied(AgentName deniedAgent, Long disallowedTime) throws ConnectionException {
        ((IAgentDisallowNotification) getInterface()).noticeDeniedAgentAdded(deniedAgent, disallowedTime);
    }

    public void noticeAgentsDenied(HashMap<AgentName, Long> disallowedAgents) throws ConnectionException {
        ((IAgentDisallowNotification) getInterface()).noticeDeniedAgentsAdded(disallowedAgents);
    }

    /**
     * Takes only agent names, with no times, matching the HashSet parameter of
     * noticeDeniedAgentsRemoved.
     */
    public void clearDeniedAgents(HashSet<AgentName> agents) throws ConnectionException {
        ((IAgentDisallowNotification) getInterface()).noticeDeniedAgentsRemoved(agents);
    }
    
}
