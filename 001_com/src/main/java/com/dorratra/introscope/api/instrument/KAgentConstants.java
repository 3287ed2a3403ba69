/*
 * Holds the string keys and fixed values the agent uses to read its startup settings from system
 * properties, environment variables and an options file.
 */
package com.dorratra.introscope.api.instrument;

public class KAgentConstants
{
  /**
   * The private constructor blocks instances, since every member is a static constant.
   */
  private KAgentConstants() {}

  /**
   * This key is paired with the two starter values declared right after it.
   */
  public static final String kAgentStarterSystemProperty = "com.dorratra.introscope.agent.starter";
  public static final String kAgentStarterPremain = "premain";
  public static final String kAgentStarterAgentmain = "agentmain";

  public static final String kAgentEnabledEnvKey = "CA_APM_MONITORING_ENABLED";

  /**
   * The startup mode has both a system property key and an environment variable key, and the two
   * mode values follow them.
   */
  public static final String kAgentStartupModeSystemProperty = "com.dorratra.introscope.agent.startup.mode";
  public static final String kAgentStartupModeEnvKey = "apmenv_com_dorratra_introscope_agent_startup_mode";
  public static final String kAgentStartupModeLegacy = "legacy";
  public static final String kAgentStartupModeNeo = "neo";

  public static final String kAgentStartupDelaySystemProperty = "com.dorratra.introscope.agent.startup.delay";
  public static final String kAgentStartupDelayEnvKey = "apmenv_com_dorratra_introscope_agent_startup_delay";
  /**
   * The default is kept both as text and as a Long. The Long is parsed from this string when the
   * class initializes, so "300" becomes 300L, and editing the string changes both.
   */
  public static final String kAgentStartupDelayDefaultString = "300";
  /**
   * Long.parseLong returns a primitive long, which is autoboxed into this Long field.
   */
  public static final Long kAgentStartupDelayDefaultLong = Long.parseLong(kAgentStartupDelayDefaultString);

  public static final String kAgentOptionsFile = "ca-apm-java-agent.options";

  public static final String kAutoAttachModeSystemProperty = "com.dorratra.autoattach.mode";
  /**
   * These are the two mode values declared for the auto-attach mode property above.
   */
  public static final String kAutoAttachModeWhitelist = "whitelist";
  public static final String kAutoAttachModeBlacklist = "blacklist";

  public static final String kAutoAttachOverriddenSystemProperty = "com.dorratra.autoattach.overridden";

  public static final String kAgentDeferInstrumentationSystemProperty = "com.dorratra.introscope.defer.instrumentation";
  public static final String kAgentRedefineLambdaClassesSystemProperty = "com.dorratra.introscope.redefine.lambda.classes";

  /**
   * The implementation version values on the next two lines are held as the strings "1" and "2",
   * not as numbers.
   */
  public static final String KAgentDeepInheritanceImplementationVersionProperty = "com.dorratra.introscope.deepInheritance.implementationVersion";
  public static final String KAgentDeepInheritanceImplementationVersion1 = "1";
  public static final String KAgentDeepInheritanceImplementationVersion2 = "2";
  /**
   * Property key that enables caching of the autoprobe directives result.
   */
  public static final String kAutoProbeCacheDirectivesResultKey = "introscope.agent.autoprobe.directivesResultCaching.enabled";
}
