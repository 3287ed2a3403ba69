package com.dorratra.introscope.agent.connection;

/**
 * A unit of work for the server, queued by the connection manager and run when the server is
 * reachable.
 */
public interface IAgentCommand
{
	/**
	 * Sends the command to the server.
	 * @throws Exception if the command could not be delivered
	 */
	public void handleAgentCommand() throws Exception;
}
