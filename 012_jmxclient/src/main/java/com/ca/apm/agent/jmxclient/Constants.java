/*
 * Shared constants for a remote JMX client: a connection URL template and its matching regex, the
 * default port, naming templates with brace placeholders, SSL system property keys, REST endpoint
 * paths, vertex attribute keys and fixed Cassandra MBean names. All are static, so they are set
 * once when the class loads.
 */
package com.ca.apm.agent.jmxclient;

import java.util.regex.Pattern;

@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public class Constants {
  public static final String JMX_URL_UNFORMATTED = "service:jmx:rmi:///jndi/rmi://%s:%d/%s";
  public static final String JMX_URL_PATTERN = "service:jmx:rmi://(.*)/jndi/rmi://([^/]*)/(.*)";
  
  /**
   * 1099 is the standard RMI registry port.
   */
  public static final int JMX_SERVER_DEFAULT_PORT = 1099;
  
  public static final String JMX_LOCAL_PORT = ":0";
  
  // Defaults
  public static final String JMX_NODE_NAME_DEFAULT = "JMX System";
  /**
   * The brace tokens are placeholders, so a template only works if each name inside braces is
   * filled in.
   */
  public static final String JMX_ATC_VERTEX_NAME_DEFAULT = "{name} on {host}_{port}";
  public static final String JMX_METRIC_NODE_NAME_DEFAULT = "JMX|{name} on {host}_{port}";
  /**
   * "*:*" is the JMX ObjectName pattern matching every MBean in every domain.
   */
  public static final String JMX_METRICS_MBEAN_WHITELIST_DEFAULT = "*:*";
  public static final String JMX_METRICS_MBEAN_BLACKLIST_DEFAULT = "";
  public static final String METRIC_NAME_PATTERN_DEFAULT = "{rootNode}|Default|{domain}|{properties}:{attribute}";

  // Metrics
  public static final String CONNECTION_STATUS_METRIC_NAME = "{rootNode}:Connection Status";

  public static final String JAVA_SSL_TRUSTSTORE_PROPERTY_KEY = "javax.net.ssl.trustStore";
  public static final String JAVA_SSL_TRUSTSTORE_PROPERTY_PASSWORD_KEY = "javax.net.ssl.trustStorePassword";
  public static final String JAVA_SSL_KEYSTORE_PROPERTY_KEY = "javax.net.ssl.keyStore";
  public static final String JAVA_SSL_KEYSTORE_PROPERTY_PASSWORD_KEY = "javax.net.ssl.keyStorePassword";

  // URLs
  public static final String ATC_STORE_ENDPOINT = "/apm/appmap/ats/graph/store";
  public static final String ATC_CONFIGURE_ENDPOINT = "/apm/appmap/ats/extension/configure";
  public static final String ATC_GET_ENDPOINT = "/apm/appmap/graph/vertex";

  // Templates Files
  public static final String JMX_ATC_TEMPLATE_FILE = "/jmx-atc-template.json";

  // Vertex
  public static final String JMX_VERTEX_ID = "RemoteJmxSystem";
  public static final String JMX_VERTEX_SOURCE_EXT_NAME = "RemoteJmxClientExtension";
  public static final String JMX_VERTEX_SOURCE_EXT_VERSION = "1.0.0";
  /**
   * This relies on the two constants above being declared first, because static fields initialise
   * in textual order. It yields "RemoteJmxClientExtension_v1.0.0".
   */
  public static final String JMX_VERTEX_SOURCE_EXT = String.format("%s_v%s", JMX_VERTEX_SOURCE_EXT_NAME, JMX_VERTEX_SOURCE_EXT_VERSION);
  public static final String ATC_INFRA_LAYER = "INFRASTRUCTURE";
  public static final String JMX_VERTEX_TYPE = "JMX_SYSTEM";

  public static final String JMX_VERTEX_ATT_AGENT = "agent";
  public static final String JMX_VERTEX_ATT_NAME = "name";
  public static final String JMX_VERTEX_ATT_HOSTNAME = "hostname";
  public static final String JMX_VERTEX_ATT_JMX_PORT = "jmx port";
  public static final String JMX_VERTEX_ATT_METRIC_ROOT = "jmx_metrics_root";
  public static final String JMX_VERTEX_ATT_IPADDR = "ipaddress";
  public static final String JMX_VERTEX_ATT_TYPE = "type";
  public static final String JMX_VERTEX_ATT_LAYER = "layer";
  public static final String JMX_VERTEX_ATT_SYSTEM_NAME = "jmx_system_name";

  //Vertex Event
  public static final String JMX_COR_ID = "jmxCorId";

  public static final String kAgentRemoteJMXClampProperty = "introscope.agent.remotejmx.clamp";

  // Thread Monitoring
  public static final String JMX_THREAD_MONITORING_ENABLED_PROPERTY_KEY = "introscope.agent.remotejmx.threadMonitor.enabled";
  public static final String JMX_THREAD_MONITORING_THREAD_CLAMP_PROPERTY_KEY = "introscope.agent.remotejmx.threadMonitor.numOfThreadsToMonitor";
  
  public static final String METRIC_NAME_PATTERN_SPRING_DEFAULT = "{rootNode}|Default|{domain}|{properties}";
  /**
   * Unlike its neighbours this field is not final, so code can reassign it at runtime.
   */
  public static String METRIC_NAME_PATTERN_WEBSPHERE_DEFAULT = "{rootNode}|Default|{domain}|{operation}:{operationParameter}";

  //Pattern for no Regex
  public static final Pattern NO_REGEX_PATTERN  =
      Pattern.compile("^[A-Za-z0-9:.,=]+$");

  // Cassandra
  public static final String CASSANDRA_READ_LATENCY = "org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=TotalLatency";
  /**
   * The alias differs from the MBean name above only in the name key, which gets a "Read " prefix.
   */
  public static final String CASSANDRA_ALIAS_READ_LATENCY = "org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=Read TotalLatency";
  public static final String CASSANDRA_WRITE_LATENCY = "org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=TotalLatency";
  public static final String CASSANDRA_ALIAS_WRITE_LATENCY = "org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=Write TotalLatency";


}
