/*
 * Opens plain java.net.Socket connections. Each createSocket overload hands its arguments to the
 * matching Socket constructor, which connects before returning. getSocketType reports the constant
 * that sets this factory apart from the tunneling factories, one of which extends it.
 */
package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.isengard.KIsengardConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Makes plain TCP sockets. The socket transport obfuscates the traffic it sends over them.
 */
public class DefaultSocketFactory extends ASocketFactory
{
	public DefaultSocketFactory( IModuleFeedbackChannel feedback )
	{
		super( feedback );
	}

	public DefaultSocketFactory( IndexedProperties properties, IModuleFeedbackChannel feedback )
	{
		super( properties, feedback );
	}

	/**
	 * The Socket constructor resolves the host name and throws UnknownHostException if it cannot.
	 */
	@Override
	public Socket createSocket( String host, int port ) throws IOException, UnknownHostException
	{
		return new Socket( host, port );
	}

	/**
	 * Binds the local end to localHost and localPort before connecting; a localPort of 0 lets the
	 * system pick a free port.
	 */
	@Override
	public Socket createSocket( String host, int port, InetAddress localHost, int localPort ) throws IOException, UnknownHostException
	{
		return new Socket( host, port, localHost, localPort );
	}

	@Override
	public Socket createSocket( InetAddress host, int port ) throws IOException
	{
		return new Socket( host, port );
	}

	@Override
	public Socket createSocket( InetAddress host, int port, InetAddress localHost, int localPort ) throws IOException
	{
		return new Socket( host, port, localHost, localPort );
	}

	/**
	 * Subclasses override this, so the returned string tells which factory made a connection.
	 */
	@Override
	public String getSocketType()
	{
		return KIsengardConstants.kDefaultSocketType;
	}
}
