/*
 * Message-service contract for checking whether an agent is an agent cluster, getting its
 * domain-ignoring name expression and listing agent names.
 */
package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IAgentClusterService extends IMessageService
{
    boolean isAgentCluster(AgentName theAgent) throws ConnectionException;
    IAgentNameSpecifierIgnoringDomain getAgentClusterAgentExpression(AgentName theAgent) throws ConnectionException;
    AgentName[] getAgentNames() throws ConnectionException;
}
