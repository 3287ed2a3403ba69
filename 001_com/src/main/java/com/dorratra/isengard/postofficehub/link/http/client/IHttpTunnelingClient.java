package com.dorratra.isengard.postofficehub.link.http.client;

import java.io.IOException;

/**
 * A client of the server's HTTP tunneling service: it carries the bytes of a hub connection in
 * HTTP requests and responses.
 */
public interface IHttpTunnelingClient {
	/**
	 * Opens the tunnel directly to the server.
	 */
	public void connect() throws HTTPNotRunningException;

	/**
	 * Opens the tunnel, through the proxy if one is given.
	 */
	public void connect(ProxyConfiguration config) throws HTTPNotRunningException;

	/**
	 * Closes the tunnel.
	 */
	public void disconnect() throws IOException;

	/**
	 * Sends the bytes to the server.
	 * 
	 * @return the bytes the server sent back
	 */
	public byte[] transfer(byte[] serverData) throws IOException;
}
