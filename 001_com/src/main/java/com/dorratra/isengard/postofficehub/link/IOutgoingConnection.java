package com.dorratra.isengard.postofficehub.link;

import java.io.IOException;

/**
 * A hub's connection to a server hub.
 */
public interface IOutgoingConnection {
	/**
	 * Opens the connection, runs the handshake and joins the group.
	 * 
	 * @param groupName the group this hub joins
	 * @param credential the credential for the group
	 * @return the hub name the server gave this hub
	 */
	public String connect(String groupName, String credential) throws IOException;

	public boolean isConnected();

	public void close();
}
