package com.dorratra.introscope.agent.connection;

/**
 * Told, on the connection thread, when the connection to the server comes up and goes down.
 */
public interface IServerConnectionNotification
{
	public void connectionUp();

	public void connectionDown();
}
