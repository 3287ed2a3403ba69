package com.dorratra.introscope.spec.agent.beans.resource;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.io.IOException;

/**
 * The agent's service through which the server reads files on the agent's host.
 */
public interface IAgentResourceService extends IMessageService
{
	/**
	 * @param path the path of the file
	 * @return the contents of the file
	 * @throws IOException if the file cannot be read
	 */
	public String getResource(String path) throws ConnectionException, IOException;
}
