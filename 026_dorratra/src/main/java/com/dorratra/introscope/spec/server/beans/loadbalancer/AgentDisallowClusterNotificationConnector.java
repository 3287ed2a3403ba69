/*
 * Sends cluster-wide disallow and deny notices to a registered IAgentDisallowClusterNotification
 * callback. The constructor binds the connector to the callback through the post office. Each
 * method casts getInterface() to the interface and forwards its arguments unchanged, so a
 * ConnectionException from the remote side reaches the caller as is. Unlike
 * AgentDisallowNotificationConnector, no close notification is passed when binding.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancer;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.HashMap;

public class AgentDisallowClusterNotificationConnector extends CallbackConnector {

    public AgentDisallowClusterNotificationConnector(PostOffice po, AgentDisallowClusterNotificationCallback notification)
            throws EndpointNotFoundException {
        // An EndpointNotFoundException raised while binding propagates, so no connector is
        // created.
        super(po, notification, IAgentDisallowClusterNotification.class);

    }

    public void noticeAgentDisallowedInCluster(AgentName disallowedAgent, Long disallowedTime, String collectorHostName,
            String collectorPort) throws ConnectionException {
        ((IAgentDisallowClusterNotification) getInterface()).noticeAgentDisallowedInCluster(disallowedAgent, disallowedTime,
                collectorHostName, collectorPort);
    }

    /**
     * Batch form: one call carries a whole map of agent to time for the same collector host and
     * port, rather than one call per agent.
     */
    public void noticeAgentDisallowedInCluster(HashMap<AgentName, Long> disallowedAgents, String collectorHostName,
            String collectorPort) throws ConnectionException {
        ((IAgentDisallowClusterNotification) getInterface()).noticeAgentDisallowedInCluster(disallowedAgents, collectorHostName,
                collectorPort);
    }

    public void noticeAgentDisallowedRemovedInCluster(AgentName disconnectedAgent, Long disconnectedTime,
            String collectorHostName, String collectorPort) throws ConnectionException {
        ((IAgentDisallowClusterNotification) getInterface()).noticeAgentDisallowedRemovedInCluster(disconnectedAgent,
                disconnectedTime, collectorHostName, collectorPort);
    }
    
    /**
     * Denied notices carry no collector host or port, unlike the disallow notices above.
     */
    public void noticeAgentDeniedInCluster(AgentName deniedAgent, Long deniedTime) throws ConnectionException {
        ((IAgentDisallowClusterNotification)getInterface()).noticeAgentDeniedInCluster(deniedAgent, deniedTime);
    }
    
    public void noticeDeniedAgentRemovedInCluster(AgentName agent) throws ConnectionException {
        ((IAgentDisallowClusterNotification)getInterface()).noticeDeniedAgentRemovedInCluster(agent);
    }
}
