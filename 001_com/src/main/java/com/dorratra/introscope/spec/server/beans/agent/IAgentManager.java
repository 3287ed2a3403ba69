package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.postoffice.Address;

/**
 * The server's service that admits agents: for each agent connection it creates an agent bridge
 * service, the server end of that agent's reporting.
 */
public interface IAgentManager extends IMessageService
{
	/**
	 * @param asyncControlChannel the address of the agent's asynchronous control pipe
	 * @param syncControlChannel the service info of the agent's synchronous control service
	 * @return the service info of the new agent bridge service
	 * @throws ConnectionException if the call fails
	 */
	public MessageServiceInfo createNewAgentBridgeService(Address asyncControlChannel, MessageServiceInfo syncControlChannel) throws ConnectionException;
}
