/*
 * Holds the configuration property names the agent reads for its connection to the server, plus
 * default values for host, port, local address, local port and socket buffer sizes. Most settings
 * appear twice, once under the long "introscope.agent.enterprisemanager.transport" prefix and once
 * under the short "agentManager" prefix. The class holds only names and defaults, with no lookup
 * logic.
 */
package com.dorratra.introscope.agent.connection;

public class KIsengardConfigConstants {

	/**
	 * The private constructor keeps this constants holder from being instantiated.
	 */
	private KIsengardConfigConstants() {
	}

	/**
	 * TCP transport keys under the long prefix; each is paired by name with a short key further
	 * down, for example this host key with kAgentConnectionServerHostNameShortPropertyKey.
	 */
	public static final String kAgentConnectionServerHostNamePropertyKey = "introscope.agent.enterprisemanager.transport.tcp.host";
	public static final String kAgentConnectionServerPortPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.port";
	public static final String kAgentConnectionSocketFactoryPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.socketfactory";
	public static final String kAgentConnectionLocalIPAddressPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.local.ipaddress";
	public static final String kAgentConnectionLocalPortPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.local.port";
	public static final String kAgentConnectionReadBufferPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.readBufferSize";
	public static final String kAgentConnectionWriteBufferPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.writeBufferSize";
	public static final String kAgentConnectionCipherSuitesPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.ciphersuites";
	/**
	 * The trust store and key store keys each come with a matching password key, in both the long
	 * and the short form.
	 */
	public static final String kAgentConnectionTruststorePropertyKey = "introscope.agent.enterprisemanager.transport.tcp.truststore";
	public static final String kAgentConnectionTrustPasswordPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.trustpassword";
	public static final String kAgentConnectionKeystorePropertyKey = "introscope.agent.enterprisemanager.transport.tcp.keystore";
	public static final String kAgentConnectionKeyPasswordPropertyKey = "introscope.agent.enterprisemanager.transport.tcp.keypassword";
	public static final String kAgentConnectionTlsHostnameValidationKey = "introscope.agent.enterprisemanager.transport.tcp.tls.validateHostname";

	/**
	 * HTTP proxy settings: host and port, plus the username, password and realm used for proxy
	 * authentication.
	 */
	public static final String kAgentConnectionHttpProxyHostPropertyKey = "introscope.agent.enterprisemanager.transport.http.proxy.host";
	public static final String kAgentConnectionHttpProxyPortPropertyKey = "introscope.agent.enterprisemanager.transport.http.proxy.port";
	public static final String kAgentConnectionHttpProxyUserNamePropertyKey = "introscope.agent.enterprisemanager.transport.http.proxy.username";
	public static final String kAgentConnectionHttpProxyPasswordPropertyKey = "introscope.agent.enterprisemanager.transport.http.proxy.password";
	public static final String kAgentConnectionHttpProxyRealmPropertyKey = "introscope.agent.enterprisemanager.transport.http.proxy.realm";

	/**
	 * Stands apart from the proxy group; its short form,
	 * kAgentConnectionTryIPAddrShortPropertyKey, uses the prefix "agentManager.http." rather than
	 * "agentManager.httpProxy.".
	 */
	public static final String kAgentConnectionHttpTryIPAddrPropertyKey = "introscope.agent.enterprisemanager.transport.http.tryIPAddr";

	/**
	 * Defaults paired with the host, port, local address and local port keys: server "localhost"
	 * on port 5001, local address "localhost".
	 */
	public static final String kDefaultAgentConnectionHostname = "localhost";
	public static final int kDefaultAgentConnectionPort = 5001;
	public static final String kDefaultAgentConnectionLocalIPAddress = "localhost";
	public static final int kDefaultAgentConnectionLocalPort = 0; // pick one
	/**
	 * Both TCP buffer defaults work out to 32 * 1024 = 32768 bytes.
	 */
	public static final int kDefaultAgentServerTCPWriteBufferSize = 32 * 1024; // 32KB
	public static final int kDefaultAgentServerTCPReadBufferSize = 32 * 1024; // 32KB

	/**
	 * Short-form keys; each mirrors a long key above, for example "agentManager.port" and the
	 * tcp.port key.
	 */
	public static final String kAgentConnectionServerHostNameShortPropertyKey = "agentManager.host";
	public static final String kAgentConnectionServerPortShortPropertyKey = "agentManager.port";
	public static final String kAgentConnectionSocketFactoryShortPropertyKey = "agentManager.socketfactory";
	public static final String kAgentConnectionLocalIPAddressShortPropertyKey = "agentManager.localIpaddress";
	/**
	 * Naming varies across these constants, with "PropertyShortKey" here and in the two buffer
	 * keys but "ShortPropertyKey" elsewhere, so refer to each by its exact name.
	 */
	public static final String kAgentConnectionLocalPortPropertyShortKey = "agentManager.localPort";
	public static final String kAgentConnectionReadBufferPropertyShortKey = "agentManager.readBufferSize";
	public static final String kAgentConnectionWriteBufferPropertyShortKey = "agentManager.writeBufferSize";
	public static final String kAgentConnectionCipherSuitesShortPropertyKey = "agentManager.cipherSuites";
	public static final String kAgentConnectionTruststoreShortPropertyKey = "agentManager.trustStore";
	public static final String kAgentConnectionTrustPasswordShortPropertyKey = "agentManager.trustStorePassword";
	public static final String kAgentConnectionKeystoreShortPropertyKey = "agentManager.keyStore";
	public static final String kAgentConnectionKeyPasswordShortPropertyKey = "agentManager.keyStorePassword";
	/**
	 * Short form of kAgentConnectionTlsHostnameValidationKey, though its name does not end in
	 * "Key".
	 */
	public static final String kAgentConnectionValidateHostname = "agentManager.tls.validateHostname";

	public static final String kAgentConnectionHttpProxyHostShortPropertyKey = "agentManager.httpProxy.host";
	public static final String kAgentConnectionHttpProxyPortShortPropertyKey = "agentManager.httpProxy.port";
	public static final String kAgentConnectionHttpProxyUserNameShortPropertyKey = "agentManager.httpProxy.username";
	public static final String kAgentConnectionHttpProxyPasswordShortPropertyKey = "agentManager.httpProxy.password";
	public static final String kAgentConnectionHttpProxyRealmShortPropertyKey = "agentManager.httpProxy.realm";

	/**
	 * Short form of kAgentConnectionHttpTryIPAddrPropertyKey.
	 */
	public static final String kAgentConnectionTryIPAddrShortPropertyKey = "agentManager.http.tryIPAddr";

	// Client protocol version that the Agent should connect as
	public static final String kAgentConnectionCompatibilityVersion = "introscope.agent.connection.compatibility.version";

	// A file pattern that will be used to record the data that is sent
	// out to the server.
	public static final String kAgentConnectionCaptureLogFile = "introscope.agent.connection.capture.log.file";

	// The limit for the file used to record the data that is sent
	// out to the server.
	public static final String kAgentConnectionCaptureLogLimit = "introscope.agent.connection.capture.log.limit";

}
