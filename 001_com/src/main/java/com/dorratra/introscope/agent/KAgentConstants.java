/*
 * Collects shared constants for the agent: dotted strings under the "introscope.agent." prefix, a
 * few default values set beside them, component names with numeric ids, agent names and a
 * three-value agent type enum. The class is abstract and holds only static members, so its values
 * are read through the class name, not through an instance. Every String, int and boolean here is
 * a compile-time constant, so Java copies its value into each class that refers to it, and such
 * classes must be recompiled after a value changes.
 */
package com.dorratra.introscope.agent;

public abstract class KAgentConstants {
	public static final String kBlameTypeKey = "introscope.agent.blame.type";
	public static final String kIsOldConfig = "introscope.agent.configuration.old";
	public static final String kBoundaryBlameType = "boundary";
	public static final String kErrorFeatureKey = "ErrorFeature";
	public static final String kHostNameKey = "introscope.agent.hostName";
	public static final String kDefaultIP = "introscope.agent.defaultIP";
	public static final String kHostNameAsFqdn = "introscope.agent.display.hostName.as.fqdn";
	public static final String kBizRecordingEnabledKey = "introscope.agent.bizRecording.enabled";
	public static final String kNetInterfaceNameKey = "introscope.agent.primary.net.interface.name";
	public static final String kAgentVertexTTLKey= "introscope.agent.vertex.ttl";

	public static final String kAgentLogDirKey = "introscope.agent.log.directory";
	public static final String kAgentLogFilePathKey = "introscope.agent.log.file.path";
	public static final String kAgentLogAppenderKey = "introscope.agent.log.destination";
	public static final String kAgentMaxLogFileSizeKey = "introscope.agent.log.max.file.size";
	public static final String kAgentMaxLogFileIndexKey = "introscope.agent.log.max.rollover.index";
    /**
     * This default is kept as the string "4" rather than an int, so any numeric use needs a parse
     * step first.
     */
    public static final String kAgentMaxLogFileIndexDefaultValueString = "4";
	public static final String kAgentLogBackendClassKey = "introscope.agent.log.backend";
	public static final String kAgentLogConfigFileKey = "introscope.agent.log.config.file";

	/**
	 * Unlike the other keys, this one and the next end in a period, so they form a complete key
	 * only once a suffix is appended, for example a name after "introscope.agent.log.level.".
	 */
	public static final String kAgentLogLevelKeyPrefix = "introscope.agent.log.level.";
	public static final String kAgentLogAppenderKeyPrefix = "introscope.agent.log.destination.";
	
	public static final String kContainerHostNameOverrideEnabledKey = "introscope.agent.container.hostname.override";
	/**
	 * Each override key in this block is followed by its default: both override switches default
	 * to true, and the default host name is "ContainerHost".
	 */
	public static final boolean kContainerHostNameOverrideEnabledDefaultValue = true;
	public static final String kContainerHostNameOverridek8sWorkloadEnabledKey = "introscope.agent.k8s.hostname.override.workload";
	public static final boolean kContainerHostNameOverridek8sWorkloadEnabledDefaultValue = true;
	public static final String kContainerHostNameDefaultKey = "introscope.agent.container.hostname.default";
	public static final String kContainerHostNameDefaultValue = "ContainerHost";
	
	
	public static final String kReportSocketsInTT = "introscope.agent.sockets.reportInTT";
	public static final String kReportToAppMap = "introscope.agent.sockets.managed.reportToAppmap";
	public static final String kReportClassApplicationEdge = "introscope.agent.sockets.managed.reportClassAppEdge";
	public static final String kReportMethodApplicationEdge = "introscope.agent.sockets.managed.reportMethodAppEdge";
	public static final String kReportClassBTEdge = "introscope.agent.sockets.managed.reportClassBTEdge";
	public static final String kReportMethodBTEdge = "introscope.agent.sockets.managed.reportMethodBTEdge";
	public static final String kCharEncodingPropKey = "introscope.agent.charEncoding";

	// Subnetworks
	public static final String kSubNetworksPath = "introscope.agent.subnetworks.path";
	public static final String kIPFamilyOrder = "introscope.agent.ip.family.order";
	public static final String kFallbackDomainName = "introscope.agent.fallback.domain.name";
	
	public static final String kJavaEnvMetricsEnabled = "introscope.agent.environment.java.metrics.enabled";

	/**
	 * Declaration order fixes each value's ordinal(): JavaAgent 0, InfrastructureAgent 1,
	 * TestAgent 2. Reordering them changes those ordinals and the order returned by values().
	 */
	public enum EAgentType {
		JavaAgent, InfrastructureAgent, TestAgent
	}

	public static final String kAgentComponentNameKey = "agentcomponent";
	public static final String kSQLAgentComponentKey = "SQL Agent";
	public static final String kSocketComponentKey = "Socket Monitor";
	/**
	 * By their names these ids match the component strings above, 1 for "SQL Agent" and 2 for
	 * "Socket Monitor", while -1 sits outside the positive ids given to the named components.
	 */
	public static final int kUnIdentifiedComponent = -1;
	public static final int kSQLAgentComponent = 1;
	public static final int kSocketComponent = 2;
	public static final String kDefaultAgentName = "Agent";
	public static final String kInfrastructureAgentName="InfrastructureAgent";
	
	// Events tab: enable reporting / tabs flag and tab meta data
	public static final String kEventsEnableAttribute = "z_apm_events_enabled";
	public static final String kEventsTabMeta = "z_apm_events_meta";
	
}
