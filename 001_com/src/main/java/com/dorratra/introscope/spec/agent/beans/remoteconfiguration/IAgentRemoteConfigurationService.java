package com.dorratra.introscope.spec.agent.beans.remoteconfiguration;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.io.IOException;

/**
 * The agent's service through which the server writes configuration files of the agent.
 */
public interface IAgentRemoteConfigurationService extends IMessageService
{
	/**
	 * @param fileName the name of the file
	 * @param relativeDestinationDir the folder of the file, below the agent's folder, or null
	 * @param fileData the contents of the file
	 * @throws DisabledException if remote configuration is turned off
	 * @throws DisallowedException if the file may not be sent
	 * @throws IOException if the file cannot be written
	 */
	public void sendConfigurationFile(String fileName, String relativeDestinationDir, byte[] fileData) throws ConnectionException, IOException;
}
