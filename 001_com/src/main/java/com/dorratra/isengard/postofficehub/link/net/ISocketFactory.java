/*
 * Contract for creating client sockets to a remote host, given by name or address, optionally
 * bound to a local address and port. It also reports a type name and a default port for that kind
 * of socket.
 */
package com.dorratra.isengard.postofficehub.link.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public interface ISocketFactory
{
	public Socket createSocket( String host, int port )
	throws IOException, UnknownHostException;
	
	public Socket createSocket( String host, int port, InetAddress localHost, int localPort )
	throws IOException, UnknownHostException;
	
	public Socket createSocket( InetAddress host, int port )
	throws IOException;
	
	public Socket createSocket( InetAddress host, int port, InetAddress localHost, int localPort )
	throws IOException;

    /**
     * Get the Socket Type
     */
	public String getSocketType();

    /**
     * Get the Default Port for this socket type
     */
	public int getPort();
}
