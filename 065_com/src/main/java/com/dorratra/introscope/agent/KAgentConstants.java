package com.dorratra.introscope.agent;

/**
 * Agent configuration property keys, plus one fixed value for a key.
 */
public abstract class KAgentConstants
{
	public static final String kBlameTypeKey			= "introscope.agent.blame.type";
	/**
	 * This is a value of kBlameTypeKey, not a property key.
	 */
	public static final String kBoundaryBlameType		= "boundary";
	/**
	 * Key for the agent's host name.
	 */
	public static final String kHostNameKey				= "introscope.agent.hostName";
		
	/**
	 * Key for whether the displayed host name is shown as an FQDN.
	 */
	public static final String kHostNameAsFqdn			= "introscope.agent.display.hostName.as.fqdn";
	
	/**
	 * Whether business recording is enabled.
	 */
	public static final String kBizRecordingEnabledKey		= "introscope.agent.bizRecording.enabled";
	
	/***
	 * The name of the Network Interface that the user wants to use by default.
	 */
	public static final String kNetInterfaceNameKey		= "introscope.agent.primary.net.interface.name";

	/** Whether to report sockets in the Transaction Trace */
	public static final String kReportSocketsInTT	= "introscope.agent.sockets.reportInTT";
	
	/** Whether to report managed sockets to the AppMap */
	public static final String kReportToAppMap	= "introscope.agent.sockets.managed.reportToAppmap";

	/** Whether to report class level application edges for managed sockets */
	public static final String kReportClassApplicationEdge	= "introscope.agent.sockets.managed.reportClassAppEdge";

	/** Whether to report method level application edges for managed sockets */
	public static final String kReportMethodApplicationEdge	= "introscope.agent.sockets.managed.reportMethodAppEdge";

	/** Whether to report class level BT edges for managed sockets */
	public static final String kReportClassBTEdge	= "introscope.agent.sockets.managed.reportClassBTEdge";
	
	/** Whether to report method level BT edges for managed sockets */
	public static final String kReportMethodBTEdge	= "introscope.agent.sockets.managed.reportMethodBTEdge";
	/**
	 * The agent's character encoding
	 */
	public static final String kCharEncodingPropKey = "introscope.agent.charEncoding";
	
	/**
	 * The path of the subnetworks definition
	 */
	public static final String kSubNetworksPath = "introscope.agent.subnetworks.path";
	
	/**
	 * The order in which IP address families are preferred
	 */
	public static final String kIPFamilyOrder = "introscope.agent.ip.family.order";
	
	/**
	 * The domain name to fall back to in case of hostname resolution issues
	 */
	public static final String kFallbackDomainName = "introscope.agent.fallback.domain.name";
}
