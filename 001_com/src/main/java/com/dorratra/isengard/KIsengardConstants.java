package com.dorratra.isengard;

/**
 * Contains the miscellaneous Isengard constants.
 * 
 */
public abstract class KIsengardConstants {

	public static final String kTypicalLoopbackAddress = "127.0.0.1";

	public static final String kCorrectLoopbackAddress = "0.0.0.0";

	/**
	 * Loopback address to bind Message Broker.
	 */
	public static final String kLoopbackAddress = kTypicalLoopbackAddress;

	/**
	 * Isengard protocol versions, listed in order.
	 */
	public static final int kIsengardProtocolVersion_1 = 1;

	public static final int kIsengardProtocolVersion_2 = 2;

	public static final int kIsengardProtocolVersion_3 = 3;

	/**
	 * Current Isengard protocol version
	 */
	public static final int kIsengardProtocolVersion = kIsengardProtocolVersion_3;


	/**
	 * The transport type used by http tunneling sockets.
	 */
	public static final String kHttpTransportType = "http";

	public static final int kNioInputBufferSize = 128 * 1024;

	public static final int kNioOutputBufferSize = 2 * kNioInputBufferSize;

	/**
	 * Default value for the size (in bytes) of the socket send buffer.
	 */
	public static final int kDefaultSocketSendBufferSize = 32 * 1024;

	/**
	 * Default value for the size (in bytes) of the socket receive buffer.
	 */
	public static final int kDefaultSocketReceiveBufferSize = 32 * 1024;

	/**
	 * Default socket connection timeout of 30 seconds
	 */
	public static final int kDefaultSocketConnectionTimeout = 30000;
	
	/**
	 * Default value for the size (in bytes) of the socket send buffer for hubs
	 * of Agent group.
	 */
	public static final int kDefaultAgentGroupSocketSendBufferSize = 1024;

	public static final String kAgentGroup = "Agent";

	public static final String kAgentPassword = "AGENT_PASSWORD_PLACEHOLDER";

	public static final String kControllerGroup = "Controller";

	public static final String kControllerPassword = "CONTROLLER_PASSWORD_PLACEHOLDER";

	public static final String kServerGroup = "Server";

	public static final String kServerPassword = "SERVER_PASSWORD_PLACEHOLDER";

	public static final String kWorkstationGroup = "Workstation";

	public static final String kWorkstationPassword = "WORKSTATION_PASSWORD_PLACEHOLDER";

	public static final String kDefaultSocketType = "default";

	public static final String kHttpTunnelingSocketType = "http tunneling";

	public static final String kHttpsTunnelingSocketType = "https tunneling";

	public static final String kSSLSocketType = "ssl";

	public static final String kHttpRestApiSocketType = "http rest api";

	public static final String kHttpsRestApiSocketType = "https rest api";

	/** SSL protocols */
	public static final String[] kSSLProtocols = new String[] { "TLSv1.2", "TLSv1.1", "TLS", "TLSv1" };

    public static final String kIsApmSaasEnvironmentPropertyKey = "introscope.enterprisemanager.saasEnvironment";
    public static final String kLiferayUrlPropertyKey = "introscope.enterprisemanager.saas.liferay.url";
    public static final String kApmSaasDummyPassword = "com.ca.apm.saas.dummyuserpassword";

	public static final int kDefaultQueuedSocketThreshold = 1200;
}
