/*
 * Declares the callbacks a per-collector listener receives about disallowed, denied and allowed
 * agents, each with a single-agent form that takes a time and a batch form. Batch additions and
 * removals arrive as a map from agent to time, except removal of denied agents, which takes only a
 * set of names. AgentDisallowNotificationConnector forwards the disallowed and denied methods.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancer;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

import java.util.HashMap;
import java.util.HashSet;

public interface IAgentDisallowNotification extends ICallback {

    public void noticeDisallowedAgentAdded(AgentName disconnectedAgent, Long disconnectedTime) throws ConnectionException;

    public void noticeDisallowedAgentsAdded(HashMap<AgentName, Long> disconnectedAgents) throws ConnectionException;

    public void noticeDisallowedAgentRemoved(AgentName disconnectedAgent, Long disconnectedTime) throws ConnectionException;

    /**
     * Overloads the single-agent removal; passing a map of agent to time selects this batch form.
     */
    public void noticeDisallowedAgentRemoved(HashMap<AgentName, Long> disconnectedAgents) throws ConnectionException;

    public void noticeDeniedAgentAdded(AgentName deniedAgent, Long deniedTime) throws ConnectionException;

    public void noticeDeniedAgentsAdded(HashMap<AgentName, Long> deniedAgents) throws ConnectionException;
    
    public void noticeDeniedAgentsRemoved(HashSet<AgentName> agents) throws ConnectionException;
    
    public void noticeAllowedAgentAdded(AgentName disconnectedAgent, Long allowedTime) throws ConnectionException;

    public void noticeAllowedAgentAdded(HashMap<AgentName, Long> allowedAgents) throws ConnectionException;

    public void noticeAllowedAgentRemoved(AgentName disconnectedAgent, Long allowedTime) throws ConnectionException;

    public void noticeAllowedAgentRemoved(HashMap<AgentName, Long> allowedAgents) throws ConnectionException;

}
