package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * A command sent through the application map service of the server.
 */
public interface IAppMapAgentServiceCommand
{
	/**
	 * @param service the application map service of the connected server
	 * @throws ConnectionException if the call fails
	 */
	public void handleAgentCommand(IAppMapAgentService service) throws ConnectionException;

	/**
	 * @param status 0 sent, 1 not applicable (no server to send to), 2 failed
	 */
	public void onAgentCommandCompletion(int status);
}
