package com.dorratra.isengard.postofficehub.link;

import com.dorratra.util.properties.IndexedProperties;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The client side of a connection to a server hub.
 */
public interface IRemoteClientTransport extends IRemoteTransport {
	/**
	 * Writes the protocol version in answer to the server's handshake.
	 */
	public void writeVersion(DataOutput out) throws IOException;

	/**
	 * Joins the group: sends the group name and credential, then sets up the message streams.
	 * 
	 * @param groupName the group this hub joins
	 * @param credential the credential for the group
	 * @param reconnectProperties the properties of the socket the connection was made with
	 * @return the hub name the server gave this hub
	 */
	public String connect(String groupName, String credential, IndexedProperties reconnectProperties) throws IOException;
}
