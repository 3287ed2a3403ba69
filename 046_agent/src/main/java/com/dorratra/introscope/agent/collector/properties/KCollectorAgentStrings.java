/*
 * Fixed names for the collector agent: its metric node, its preferences file and two preference
 * root keys. It also holds the property keys for its TCP port, its local-only flag and its probe
 * id mapping and filtering switches.
 */
package com.dorratra.introscope.agent.collector.properties;

public interface KCollectorAgentStrings {
	public static final String kMetricNode = "CollectorAgent";						//$NON-NLS-1$


	public static final String kPrefsFileName = "IntroscopeCollectorAgent.profile";				//$NON-NLS-1$
	
	/** root key off "com.dorratra" for all CollectorAgent preferences */
	public static final String kPrefsKey = "com.dorratra.fieldeng.collector.profile";			        //$NON-NLS-1$
	/**
	 * A second preference root key, under the introscope namespace, kept beside kPrefsKey.
	 */
	public static final String kPrefsKey2 = "com.dorratra.introscope.collector.profile";			    //$NON-NLS-1$

	/**
	 * These are the names of properties; the values they look up come from configuration.
	 */
	public static final String kCollectorAgentPortKey = "introscope.remoteagent.collector.tcp.port";
	public static final String kCollectorAgentLocalOnlyKey = "introscope.remoteagent.collector.tcp.local.only";
	public static final String kCollectorAgentMappingEnabledKey = "introscope.remoteagent.collector.probeid.mapping.enabled";
	public static final String kCollectorAgentFilteringEnabledKey = "introscope.remoteagent.collector.probeid.filtering.enabled";


}
