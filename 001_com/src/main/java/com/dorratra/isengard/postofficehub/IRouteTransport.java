package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.postoffice.Address;

/**
 * A way from a hub to post offices: the loopback to a local post office, or a connection to
 * another hub. The hub tells it of the routes it knows and sends messages through it.
 */
public interface IRouteTransport {
	/**
	 * Sends the message to the address at the other end.
	 */
	public void sendMessage(AMessage message, Address address);

	/**
	 * Tells the other end that the route is now available.
	 */
	public void routeUp(Route route);

	/**
	 * Tells the other end that the route went away.
	 */
	public void routeDown(Route route);

	public boolean isClosed();

	public void close();

	/**
	 * @return a readable description of the connection
	 */
	public String getRouteConnectionInfo();

	/**
	 * @return the kind of transport, such as "socket" or "http"
	 */
	public String getType();
}
