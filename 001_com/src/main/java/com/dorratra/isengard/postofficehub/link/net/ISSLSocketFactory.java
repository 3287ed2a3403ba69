package com.dorratra.isengard.postofficehub.link.net;

import javax.net.ssl.SSLContext;

/**
 * SSL Socket Factory that provides the interface's contract
 */
public interface ISSLSocketFactory extends ISocketFactory
{
	public SSLContext getSSLContext();
	public boolean shouldValidateHostname();
	public String[] getCipherSuites();
	public String[] getProtocols();
}
