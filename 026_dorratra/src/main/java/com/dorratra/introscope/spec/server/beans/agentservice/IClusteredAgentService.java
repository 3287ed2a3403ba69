package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.clusters.ConnectedCollector;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.List;

/**
 * <code>IClusteredAgentService</code> is the local interface for ClusteredAgentService session bean.
 * <code>IClusteredAgentService</code> services are used for mapping the Agent Namespaces in Agent Clusters.
 *
 */
public interface IClusteredAgentService extends IMessageService {
	
	/**
	 * This method resolves the clustered Agent name prefix to the real Agent and returns
	 * its currently connected collector.
	 * @param agentName 
	 * @throws ConnectionException
	 */
	ConnectedCollector getConnectedCollector(AgentName agentName) throws ConnectionException, UnknownAgentException;
	
	/**
     * This method resolves the clustered Agent name prefix to the real Agent and checks if its collectors map
     * and returns a list of all collectors that state it was it-s clients in the past    
     * @param agentName 
     * @throws ConnectionException
     */
    List<ConnectedCollector> getConnectedCollectorsHistory(AgentName agentName) throws ConnectionException;
	
	/**
     * This method returns the agents of the given collector.
     * @param cc 
     * @throws ConnectionException
     */
    List<ESEAgentIntrinsics> getAgentsForCollector(ConnectedCollector cc) throws ConnectionException;
    
    /**
     * This method returns an Agent Cluster proxy for the collector.   
     * @param clusterAgent 
     * @param cc 
     * @throws ConnectionException
     */
    AgentName getCollectorAgent(AgentName clusterAgent, ConnectedCollector cc)throws ConnectionException;
}
