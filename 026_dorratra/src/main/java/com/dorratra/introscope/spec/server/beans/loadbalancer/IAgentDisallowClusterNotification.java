/*
 * Declares the callbacks a cluster-level listener receives when agents are disallowed, have a
 * disallow removed, are denied, or leave the denied set. The disallow methods also carry a
 * collector host name and port as strings; the denied ones carry only the agent and, when it is
 * added, a time.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancer;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

import java.util.HashMap;

public interface IAgentDisallowClusterNotification extends ICallback {

    public void noticeAgentDisallowedInCluster(AgentName disconnectedAgent, Long disconnectedTime, String collectorHostName,
            String collectorPort) throws ConnectionException;

    public void noticeAgentDisallowedInCluster(HashMap<AgentName, Long> disconnectedAgents, String collectorHostName,
            String collectorPort) throws ConnectionException;

    public void noticeAgentDisallowedRemovedInCluster(AgentName disconnectedAgent, Long disconnectedTime,
            String collectorHostName, String collectorPort) throws ConnectionException;

    public void noticeAgentDeniedInCluster(AgentName deniedAgent, Long deniedTime) throws ConnectionException;

    public void noticeDeniedAgentRemovedInCluster(AgentName agent) throws ConnectionException;

}
