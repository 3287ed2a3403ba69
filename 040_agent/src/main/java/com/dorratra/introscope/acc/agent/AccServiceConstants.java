/*
 * Holds constants only: acc.agent property names for agent details, two API version strings and a
 * handshake string, JSON field names and values naming kinds of agent, message type names, a zero
 * OK response byte, and introscope.agent.bootstrap keys together with a manifest file name.
 */
package com.dorratra.introscope.acc.agent;

public final class AccServiceConstants {

  /**
   * Property names for agent details, all under the acc.agent prefix.
   */
  public final static String kAgentInstallPath = "acc.agent.installpath";
  public final static String kAgentName = "acc.agent.name";
  public final static String kAgentLastName = "acc.agent.last.name";
  public final static String kAgentVersion = "acc.agent.version";
  public final static String kAgentProcessName = "acc.agent.processname";
  public final static String kAgentHostName = "acc.agent.hostname";
  public final static String kAgentCollector = "acc.agent.collector";
  public final static String kAgentCollectorPort = "acc.agent.collector.port";
  public final static String kAgentMetrics = "acc.agent.metriccount";
  public final static String kAgentMsgType = "acc.agent.msgtype"; //message type sent to ACC
  public final static String kAgentPID = "acc.agent.pid";
  
  /**
   * Protocol version strings 1.0 and 2.0, kept next to the fixed handshake string.
   */
  public final static String kAPIVersion = "1.0";
  public final static String kAPIVersion20 = "2.0";
  public final static String kMagicHandshake = "APMACC-Controller";
  
  /**
   * JSON field names; the three constants after them are values naming kinds of agent.
   */
  public final static String kJsonVersion 	  = "version";
  public final static String kJsonType        = "type";
  public final static String kJsonProperties  = "properties";
  public final static String kJsonEnvironment = "environment";
  public final static String kJsonJavaAgent   = "JavaAgent";
  public final static String kJsonEPAgent	  = "ep-agent";
  public final static String kJsonUMAgent	  = "apmia";
  
  /**
   * Field name for an extension type, followed by its value for a Java agent.
   */
  public final static String kJsonExtType     = "extType";
  public final static String kJsonExtJavaAgent  	= "java-agent";
  
  public final static String kMsgTypeRegistration = "registration";
  public final static String kMsgTypeHeartbeat = "heartbeat";
  public final static String kMsgTypeMetricCount = "metriccount";
  public final static String kMsgTypePing		= "ping";
  
  /**
   * Single response code byte, zero for OK.
   */
  public final static byte kOKResponse = 0x0;
  
  /** introscope.agent.bootstrap.home */
  public final static String kBootstrapAgentHome = "introscope.agent.bootstrap.home";
  
  /** manifest.txt */
  public final static String kManifestTxtFilename = "manifest.txt";
  
  /** acc.manifest.txt */
  public final static String kManifestTxtProperty = "acc.manifest.txt";
  
  /** introscope.agent.bootstrap.version.loaded */
  public final static String kBootstrapAgentVersionLoaded = "introscope.agent.bootstrap.version.loaded";
  
  /**
   * Key for the bootstrap release version; unlike the constants around it, it uses an upper-case
   * name and has no doc comment.
   */
  public final static String AGENT_VERSION_POLICY_KEY = "introscope.agent.bootstrap.release.version";
  
  
  /** introscope.agent.bootstrap.versions.available */
  public final static String kBootstrapAgentVersionAvailable = "introscope.agent.bootstrap.versions.available";
  
  /** introscope.agent.user.name */
  public final static String kBootstrapAgentUserName = "introscope.agent.user.name";
  
}
