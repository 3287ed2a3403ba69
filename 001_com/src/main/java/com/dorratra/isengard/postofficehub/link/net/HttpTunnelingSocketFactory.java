package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.isengard.KIsengardConstants;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postofficehub.link.http.client.CommonsHttpTunnelingClient;
import com.dorratra.isengard.postofficehub.link.http.client.IHttpTunnelingClient;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import javax.net.ssl.SSLContext;

/**
 * Chooses HTTP tunneling for a server connection: the hub link is carried in HTTP requests to the
 * server's tunneling service.
 */
public class HttpTunnelingSocketFactory extends DefaultSocketFactory implements IHTTPSocketFactory
{
	public HttpTunnelingSocketFactory( IModuleFeedbackChannel feedback )
	{
		super( feedback );
	}

	public HttpTunnelingSocketFactory( IndexedProperties properties, IModuleFeedbackChannel feedback )
	{
		super( properties, feedback );
	}

	/**
	 * Builds the tunneling client from the connection's settings, in the order the lifecycle manager
	 * passes them: host, port, socket send and receive buffer sizes, SSL context (null for plain
	 * HTTP), hostname validation, cipher suites, protocols, and whether to retry the host's IP
	 * addresses.
	 */
	@Override
	public IHttpTunnelingClient getHttpTunnelingClient( String host, int httpPort, int socketSendBufferSize,
			int socketReceiveBufferSize, SSLContext sslContext, boolean validateHostname, String[] enabledCipherSuites,
			String[] enabledProtocols, boolean tryIPAddress, IModuleFeedbackChannel feedback )
	{
		return new CommonsHttpTunnelingClient( host, httpPort, socketSendBufferSize, socketReceiveBufferSize, sslContext,
			validateHostname, enabledCipherSuites, enabledProtocols, tryIPAddress, feedback );
	}

	@Override
	public String getSocketType()
	{
		return KIsengardConstants.kHttpTunnelingSocketType;
	}

	@Override
	public int getPort()
	{
		return TransportConfiguration.kDefaultHttpTunnelingServerPort;
	}
}
