package com.dorratra.introscope.spec.server.beans.agent.cluster;

import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.descriptor.AgentClusterDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;

/**
 * Service interface to a particular <code>AgentCluster</code>'s management interface.
 * 
 *
 */
public interface IAgentClusterStateService
	extends IConstructStateService < AESEConstructID, AgentClusterDescriptor , IConstruct < AESEConstructID, AgentClusterDescriptor > >
{
	// No additional methods.
}
