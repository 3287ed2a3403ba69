/*
 * Holds default values for some keys in KCommonPropertyConstants, all stored as strings so callers
 * parse numbers and booleans themselves.
 */
package com.dorratra.introscope.agent.properties;

/**
 * Common property default values
 */
public class KCommonPropertyDefaultValues
{
	// === auto attach properties === 
	public static final String kAutoAttachFilterType = "whitelist";
	
	public static final String kAutoAttachAgentProfile = "IntroscopeAgentMicro.profile";
	public static final String kAutoAttachAccAgentProfile = "IntroscopeAgent.profile";
	public static final String kAutoAttachJavaAgentLoadDelay = "300";
	public static final String kAutoAttachNetAgentLoadDelay = "30";
	/**
	 * Kept as the text "false", not a boolean.
	 */
	public static final String kAutoAttachAgentDeferInstrumentation = "false";

	
}
