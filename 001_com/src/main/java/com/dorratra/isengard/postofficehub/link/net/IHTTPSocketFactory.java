package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.isengard.postofficehub.link.http.client.IHttpTunnelingClient;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import javax.net.ssl.SSLContext;

/**
 * A separate socket factory for http/https connections.
 */
public interface IHTTPSocketFactory
{
	/**
	 * Build a new HTTP tunneling client given the supplied parameters.
	 */
    public IHttpTunnelingClient getHttpTunnelingClient(
		String host, int httpPort, int socketTimeout, int connectionTimeout,
		SSLContext sslContext, boolean reuseAddress,
		String[] enabledCipherSuites, String[] enabledProtocols,
		boolean shouldValidateHostname, IModuleFeedbackChannel feedback);
}
