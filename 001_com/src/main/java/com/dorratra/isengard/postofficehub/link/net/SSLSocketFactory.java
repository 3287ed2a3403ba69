/*
 * Creates SSL sockets from the SSLContext supplied by the ASSLSocketFactory parent and applies
 * that parent's settings to each socket. All four createSocket overloads follow the same steps.
 * Each creates the socket through the context's socket factory and casts it to SSLSocket. It
 * narrows cipher suites and protocols only when those lists are non-empty, and it turns on HTTPS
 * hostname checking when configured.
 */
package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.isengard.IsengardException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class SSLSocketFactory extends ASSLSocketFactory
{
	/**
	 * Passes properties and feedback to the parent, whose construction may throw
	 * IsengardException; nothing else is set here.
	 */
	public SSLSocketFactory( IndexedProperties properties,
			IModuleFeedbackChannel feedback ) throws IsengardException
	{
		super( properties, feedback );
	}

	@Override
	public Socket createSocket( String host, int port ) throws IOException
	{
		// The returned SSLSocket is connected, but its handshake starts only on first I/O or an
		// explicit start, so the settings below still take effect.
		SSLSocket socket = (SSLSocket) getSSLContext().getSocketFactory()
				.createSocket( host, port );

		String[] ciphers = getCipherSuites();
		// An empty array keeps the context's default suites instead of disabling them all; the
		// same rule applies to protocols below.
		if (ciphers.length > 0)
		{
			socket.setEnabledCipherSuites( ciphers );
		}

		String[] protocols = getProtocols();
		if (protocols.length > 0)
		{
			socket.setEnabledProtocols( protocols );
		}

		// Endpoint identification "HTTPS" makes the handshake check the peer certificate against
		// the target host. The fresh SSLParameters leave cipher suites and protocols null, and
		// setSSLParameters leaves null fields unchanged, so the suites and protocols set above
		// survive.
		if( shouldValidateHostname())
		{
			SSLParameters params = new SSLParameters();
			params.setEndpointIdentificationAlgorithm( "HTTPS" );				
			socket.setSSLParameters( params );
		}			
		return socket;
	}

	@Override
	public Socket createSocket( String host, int port,
			InetAddress localHost, int localPort ) throws IOException
	{
		// Same steps as the two-argument version, with the client end bound to localHost and
		// localPort before connecting.
		SSLSocket socket = (SSLSocket) getSSLContext().getSocketFactory()
				.createSocket( host, port, localHost, localPort );

		String[] ciphers = getCipherSuites();
		if (ciphers.length > 0)
		{
			socket.setEnabledCipherSuites( ciphers );
		}

		String[] protocols = getProtocols();
		if (protocols.length > 0)
		{
			socket.setEnabledProtocols( protocols );
		}

		if( shouldValidateHostname())
		{
			SSLParameters params = new SSLParameters();
			params.setEndpointIdentificationAlgorithm( "HTTPS" );
			socket.setSSLParameters( params );
		}
		return socket;
	}

	@Override
	public Socket createSocket( InetAddress host, int port )
			throws IOException
	{
		// Same sequence as the other overloads; only the target is given as an InetAddress.
		SSLSocket socket = (SSLSocket) getSSLContext ().getSocketFactory ().createSocket (host,
				port );

		String[] ciphers = getCipherSuites();
		if (ciphers.length > 0)
		{
			socket.setEnabledCipherSuites( ciphers );
		}

		String[] protocols = getProtocols();
		if (protocols.length > 0)
		{
			socket.setEnabledProtocols( protocols );
		}

		if( shouldValidateHostname())
		{
			SSLParameters params = new SSLParameters();
			params.setEndpointIdentificationAlgorithm( "HTTPS" );
			socket.setSSLParameters( params );
		}
		return socket;
	}

	@Override
	public Socket createSocket( InetAddress address, int port,
			InetAddress localAddress, int localPort ) throws IOException
	{
		SSLSocket socket = (SSLSocket) getSSLContext().getSocketFactory()
				.createSocket( address, port, localAddress, localPort );

		String[] ciphers = getCipherSuites();
		if (ciphers.length > 0)
		{
			socket.setEnabledCipherSuites( ciphers );
		}

		String[] protocols = getProtocols();
		if (protocols.length > 0)
		{
			socket.setEnabledProtocols( protocols );
		}

		if( shouldValidateHostname())
		{
			SSLParameters params = new SSLParameters();
			params.setEndpointIdentificationAlgorithm( "HTTPS" );
			socket.setSSLParameters( params );
		}
		return socket;
	}

	/**
	 * @see com.dorratra.isengard.postofficehub.link.net.ISocketFactory#getSocketType()
	 */
	@Override
	public String getSocketType()
	{
		// This value appears in the parent's construction debug message and is what callers see as
		// the socket type.
		return "ssl";
	}
}
