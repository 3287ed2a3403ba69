package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.KIsengardConstants;
import com.dorratra.isengard.postofficehub.link.http.client.CommonsHttpTunnelingClient;
import com.dorratra.isengard.postofficehub.link.http.client.IHttpTunnelingClient;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Chooses HTTP tunneling over SSL for a server connection. The SSL settings come from the
 * factory's properties, as for {@link SSLSocketFactory}.
 */
public class HttpsTunnelingSocketFactory extends SSLSocketFactory implements IHTTPSocketFactory
{
	public HttpsTunnelingSocketFactory( IndexedProperties properties, IModuleFeedbackChannel feedback ) throws IsengardException
	{
		super( properties, feedback );
	}

	/**
	 * Makes HTTPS connections of this process check the server's host name as the tunneling
	 * client does.
	 */
	public static void setDefaultHostnameVerifier()
	{
		HttpsURLConnection.setDefaultHostnameVerifier( CommonsHttpTunnelingClient.DEFAULT_HOSTNAME_VERIFIER );
	}

	/**
	 * Makes HTTPS connections of this process use the given SSL context.
	 */
	public static void setDefaultSSLSocketFactory( SSLContext context )
	{
		HttpsURLConnection.setDefaultSSLSocketFactory( context.getSocketFactory() );
	}

	/**
	 * Builds the tunneling client; the arguments are those of
	 * {@link HttpTunnelingSocketFactory#getHttpTunnelingClient}.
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
		return KIsengardConstants.kHttpsTunnelingSocketType;
	}
}
