package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.List;

/**
 * The server's service for the application map data of the agents.
 */
public interface IAppMapAgentService extends IMessageService
{
	/**
	 * @return the aging period of the application map for this agent
	 */
	public long getGranularityForAgent() throws ConnectionException;

	/**
	 * @param data the changed vertices of the map
	 */
	public void handleUpdateVertexData(List data) throws ConnectionException;

	/**
	 * @param data the changed edges of the map
	 */
	public void handleUpdateEdgeData(List data) throws ConnectionException;
}
