/*
 * Defines the auto-attach property keys as string constants, each built by joining the
 * "autoattach." prefix, an optional technology infix, and a setting name. All are compile-time
 * constants, so every composed key is fixed when compiled. Defaults for some of these keys sit
 * under matching names in KCommonPropertyDefaultValues.
 */
package com.dorratra.introscope.agent.properties;

/**
 * Common property names
 */
public class KCommonPropertyConstants
{
	// === auto attach properties === 
	public static final String kAutoAttachPrefix = "autoattach.";

	/**
	 * Each infix ends in a dot, so it sits between the prefix and a setting name without any added
	 * separator.
	 */
	public static final String kAutoAttachJavaInfix = "java.";
	public static final String kAutoAttachNetInfix = "net.";
	public static final String kAutoAttachNodejsInfix = "nodejs.";
	public static final String kAutoAttachProbeInfix = "probe.";
	
	public static final String kAutoAttachEnabled = kAutoAttachPrefix + "enabled";
	
	/**
	 * Resolves to "autoattach.java.enabled"; the .NET key on the next line follows the same
	 * pattern, giving "autoattach.net.enabled".
	 */
	public static final String kAutoAttachJavaEnabled = kAutoAttachPrefix + kAutoAttachJavaInfix + "enabled";
	public static final String kAutoAttachNetEnabled = kAutoAttachPrefix + kAutoAttachNetInfix + "enabled";
	/**
	 * Resolves to "autoattach.filter.type", whose default value is "whitelist".
	 */
	public static final String kAutoAttachFilterType = kAutoAttachPrefix + "filter.type";
	
	public static final String kAutoAttachNodejsEnabled = kAutoAttachPrefix + kAutoAttachNodejsInfix + "enabled";
	
	public static final String kAutoAttachProbeEnabled = kAutoAttachPrefix + kAutoAttachProbeInfix + "enabled";
	
	/**
	 * Spells "php." literally instead of using the infix on the next line, giving
	 * "autoattach.php.enabled", so the literal and the infix must be kept in step; the Nginx pair
	 * below does the same.
	 */
	public static final String kAutoAttachPhpEnabled = kAutoAttachPrefix + "php." + "enabled";
	public static final String kAutoAttachPhpInfix = "php.";
	
	public static final String kAutoAttachNginxEnabled = kAutoAttachPrefix + "nginx." + "enabled";
	public static final String kAutoAttachNginxInfix = "nginx.";
	
	// properties needed specifically per Application Type
	public final static String kAutoAttachEnabledApplicationsSuffix ="enabled.applications";
	/**
	 * Unlike the suffix above and kAutoAttachFilterJVMsSuffix, these suffixes start with their own
	 * dot, so they join to text that does not end in one.
	 */
	public final static String kAutoAttachCommandPatternSuffix = ".command.pattern";
	public final static String kAutoAttachAgentDirectorySuffix = ".agent.directory";
	public final static String kAutoAttachAgentProfileSuffix = ".agent.profile";
	public final static String kAutoAttachAgentExtraPropertiesSuffix = ".agent.extra.properties";
	public final static String kAutoAttachAgentLoadDelaySuffix = ".agent.load.delay";
	public final static String kAutoAttachAgentDeferInstrumentation = ".agent.defer.instrumentation";
	public final static String kAutoAttachFilterJVMsSuffix = "filter.jvms";
	
	public final static String kAutoAttachProactiveModeInfix = "proactiveMode";

	public final static String kAutoAttachTomcatTypeInfix =  "tomcat.";
	public final static String kAutoAttachJbossStandaloneTypeInfix = "jbossStandalone.";
	public final static String kAutoAttachJbossDomainTypeInfix = "jbossDomain.";
	public final static String kAutoAttachWeblogicTypeInfix = "weblogic.";
}
