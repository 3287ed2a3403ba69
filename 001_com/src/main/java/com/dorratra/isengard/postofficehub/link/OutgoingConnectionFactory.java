/*
 * Chooses how a hub reaches a server. Both methods pass the same transport settings, server
 * locator and hub to a new connection, and return it as IOutgoingConnection, so callers handle
 * either transport the same way.
 */
package com.dorratra.isengard.postofficehub.link;

import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postoffice.PostOfficeHub;

/**
 * Makes a hub's connection to a server: over a socket, or tunneled through HTTP.
 */
public class OutgoingConnectionFactory {
	public IOutgoingConnection newSocketBasedConnection(TransportConfiguration transportConfig, ServerInstanceLocator serverLocator,
			PostOfficeHub hub) {
		return new OutgoingConnection(transportConfig, serverLocator, hub);
	}

	/**
	 * Gives the HTTP-tunneled counterpart of the socket connection above, built from the same
	 * three arguments.
	 */
	public IOutgoingConnection newHttpBasedConnection(TransportConfiguration transportConfig, ServerInstanceLocator serverLocator,
			PostOfficeHub hub) {
		return new HttpOutgoingConnection(transportConfig, serverLocator, hub);
	}
}
