/*
 * Builds a JSON topology vertex that describes this agent, or a named agent bridge it hosts, and
 * posts it to the server's graph store over the Isengard connection. The agent's own report adds
 * machine host names, IP, container id, JVM options and network interfaces.
 * reportAllNamedAgentBridgeInformation passes this object as a visitor to the connection manager,
 * and its visit callback reports each bridge against that bridge's own timestamp. A report is
 * resent only after half the vertex TTL has passed, and a time is recorded only after a 2xx reply,
 * so a failed post is retried on the next call. TTL and interval are static, so all instances
 * share them, and setAgent registers a hot property that rewrites both.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.KAgentConstants;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.connection.NamedAgentBridgeInfo;
import com.dorratra.introscope.agent.connection.NamedAgentBridgeVisitor;
import com.dorratra.introscope.agent.runtime.java.environment.EnvironmentStatisticsHandler;
import com.dorratra.introscope.agent.service.json.JsonGenerator;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.LongConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class AgentInformationReporter implements NamedAgentBridgeVisitor {
  /**
   * Default TTL is 86,400,000 ms. It is static, so a change made through the property registered
   * in setAgent applies to every instance and to getAgentVertexTTL.
   */
  private static long agentVertexTTL = 24*60*60*1000; // 24 hours
  /**
   * Half the TTL, 43,200,000 ms by default, so a new report goes out well before the TTL sent with
   * the previous one runs out.
   */
  private static long reportInterval = agentVertexTTL/2;

  /**
   * Volatile so a value stored by setAgent is visible to other threads that read it.
   */
  private volatile IAgent agent;
  /**
   * Time of the last successful self-report in ms. Starting at 0 makes the first call report,
   * because now minus 0 exceeds the interval.
   */
  private long lastReport = 0;
  private final EnvironmentAdministrator envAdmin;

  private Module module;
  private IModuleFeedbackChannel feedback;

  /**
   * Module and feedback stay null until setAgent runs.
   */
  AgentInformationReporter(EnvironmentAdministrator envAdmin, IAgent agent) {
    super();
    this.envAdmin = envAdmin;
    this.agent = agent;
  }

  /**
   * Types other than these three yield null, and the agentType attribute is then left out.
   */
  private String resolveAgentTypeString() {
    KAgentConstants.EAgentType type = agent.IAgent_getType();
    switch (type) {
      case InfrastructureAgent: return "infrastructure";
      case JavaAgent: return "java";
      case TestAgent: return "test";
      default: return null;
    }
  }

  /**
   * Exceptions, including those thrown while building the JSON, are logged through the agent's
   * feedback. If agent is null they are dropped without a log.
   */
  public void reportEnvironmentInformation() {
    try {
      // Math.abs means a clock set back by more than the interval also triggers a report. Example:
      // lastReport 0 at startup always passes.
      if (Math.abs(System.currentTimeMillis() - lastReport) > reportInterval) {
        String[] agentTriplet = agent.IAgent_getHostProcessAgentTriplet();
        // Joins the triplet with '|', e.g. host, proc, agent gives "host|proc|agent", which the
        // vertex id then prefixes with "AGENT:".
        String qualifiedAgent = agentTriplet[0]+"|"+agentTriplet[1]+"|"+agentTriplet[2];
        String type = resolveAgentTypeString();
        // A null hostingAgent marks this as the agent's own vertex, and true, true adds JVM
        // options and network interfaces.
        boolean result = reportEnvironmentInformationInner(qualifiedAgent, type, null, true, true);
        if (result) {
          lastReport = System.currentTimeMillis();
        }
      }
    } catch (Exception e) {
      if (agent != null) {
        agent.IAgent_getModuleFeedback().error(e);
      }
    }
  }

  /**
   * Same throttling as the self-report, but the time is kept on the bridge entry so each bridge is
   * paced on its own. The vertex names this agent as hostingAgent and leaves out machine, JVM and
   * interface details.
   */
  public void reportNamedAgentBridgeInformation(NamedAgentBridgeInfo info) {
    try {
      long lastReported = info.getLastTimeAttributesReported();
      if (Math.abs(System.currentTimeMillis() - lastReported) > reportInterval) {
        String qualifiedAgent = info.getHost()+"|"+info.getProcess()+"|"+info.getAgentName();
        String[] agentTriplet = agent.IAgent_getHostProcessAgentTriplet();
        String hostingAgent = agentTriplet[0]+"|"+agentTriplet[1]+"|"+agentTriplet[2];
        boolean result = reportEnvironmentInformationInner(qualifiedAgent, info.getAgentType(), hostingAgent, false, false);
        if (result) {
          info.setLastTimeAttributesReported(System.currentTimeMillis());
        }
      }
    } catch (Exception e) {
      if (agent != null) {
        agent.IAgent_getModuleFeedback().error(e);
      }
    }
  }

  /**
   * Returns true only when the vertex was posted and the reply was 2xx. It returns false without
   * sending when Isengard is off, there is no connection, or the server is missing or
   * disconnected. Exceptions from building the JSON propagate to the caller.
   */
  private boolean reportEnvironmentInformationInner(String qualifiedAgent, String type,
    String hostingAgent, boolean sendJvmOpts, boolean sendInterfaces) throws IOException,
      AgentNotAvailableException {
    if (agent == null || !agent.IAgent_isIsengardEnabled()) {
      return false;
    }
    // A non-null hosting agent is what marks the vertex as a bridge.
    boolean isNamedAgentBridge = hostingAgent != null;
    IsengardServerConnectionManager connection = agent.IAgent_getIsengardServerConnection();
    if (connection == null) {
      return false;
    }
    ConnectedServer server = connection.getConnectedServer();
    if (server == null || !server.isConnected()) {
      return false;
    }
    // Writes {"layer":…, "graph":{"vertices":[{id, ttl, attributes}], "edges":[]}}: one vertex and
    // no edges. The indentation mirrors the nesting, and each writeStart must be matched by its
    // writeEnd.
    JsonGenerator jg = new JsonGenerator();
    jg.writeStartObject();
      jg.writeStringField("layer", "APM_INFRASTRUCTURE");
      jg.writeFieldName("graph");
      jg.writeStartObject();
        jg.writeFieldName("vertices");
        jg.writeStartArray();
          jg.writeStartObject();
            jg.writeStringField("id", "AGENT:" + qualifiedAgent);
            // The current static TTL in ms, so a changed property is reflected in the next report.
            jg.writeLongField("ttl", agentVertexTTL);
            jg.writeFieldName("attributes");
            jg.writeStartObject();
              IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
              IntroscopeVersion version = new IntroscopeVersion(localizer);
              jg.writeStringField("version", version.IVersion_getReleaseAndBuildString(localizer));
              jg.writeStringField("type", "AGENT");
              jg.writeStringField("name", qualifiedAgent);
              if (type != null) {
                jg.writeStringField("agentType", type);
              }
              jg.writeStringField("osName", EnvironmentStatisticsHandler.getOsName());
              jg.writeStringField("vmVendor", EnvironmentStatisticsHandler.getVmVendor());
              jg.writeStringField("vmVersion", EnvironmentStatisticsHandler.getVmVersion());
              jg.writeStringField("TTPlugin.sourceID", "agent");
              jg.writeLongField("maxMemory", Runtime.getRuntime().maxMemory());
              jg.writeStringField("jmxCorId", System.getProperty("jmxCorId"));
              if (hostingAgent != null) {
                jg.writeStringField("hostingAgent", hostingAgent);
              }
              // Host names, IP and container id describe the machine this agent runs on, so a
              // bridge vertex omits them.
              if (!isNamedAgentBridge) {
                jg.writeStringField("SystemSimpleHostName", envAdmin.calculateSystemSimpleHostName());
                jg.writeStringField("SystemFQHostName", envAdmin.calculateSystemFullyQualifiedDomainName());
                jg.writeStringField("ipAddress", envAdmin.getIPAddress());

                String containerId = envAdmin.getContainerId();
                if (containerId != null) {
                  jg.writeStringField("containerId", containerId);
                }
              }

              if (sendJvmOpts) {
                RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
                if (runtimeMxBean != null) {
                  List<String> arguments = runtimeMxBean.getInputArguments();
                  if (arguments != null) {
                    jg.writeFieldName("jvmOpts");
                    jg.writeStartArray();
                    for (String argument : arguments) {
                      // Arguments starting with "-D" are skipped: "-Xmx512m" is sent,
                      // "-Dname=value" is not.
                      if (argument != null && !argument.startsWith("-D")) {
                        jg.writeString(argument);
                      }
                    }
                    jg.writeEndArray();
                  }
                }
              }

              if (sendInterfaces) {
                try {
                  jg.writeFieldName("networkInterfaces");
                  jg.writeStartArray();
                  Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    
                  while (interfaces.hasMoreElements()) {
                    NetworkInterface ni = interfaces.nextElement();
                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
    
                    // Interfaces that are down add no entry.
                    if (!ni.isUp())
                      continue;
    
                    List<InetAddress> addresses2 = new ArrayList<InetAddress>();
    
                    if (addresses != null) {
                      while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        // Loopback addresses and addresses with an empty text form are dropped. An
                        // interface left with none adds no entry.
                        if (address.isLoopbackAddress()) continue;
                        if (address.getHostAddress() == null || address.getHostAddress().isEmpty()) continue;
                        addresses2.add(address);
                      }
                    }
    
                    if (!addresses2.isEmpty()) {
                      jg.writeStartObject();
                      jg.writeFieldName("inet");
                      jg.writeStartArray();
                      for (InetAddress address: addresses2) {
                        jg.writeStartObject();
                        String hostAddress = address.getHostAddress();
                        // Strips the IPv6 scope suffix, so "fe80::1%eth0" becomes "fe80::1".
                        if (hostAddress.contains("%")) {
                          hostAddress = hostAddress.substring(0, hostAddress.indexOf("%"));
                        }
                        jg.writeStringField("addr", hostAddress);
                        // getCanonicalHostName may do a reverse lookup and falls back to the
                        // address text when no name is found.
                        jg.writeStringField("host", address.getCanonicalHostName());
                        jg.writeEndObject();
                      }
                      jg.writeEndArray();
                      // The MAC is written only for a non-null address that formats to a non-empty
                      // string. An empty array gives "" from formatMac.
                      if (ni.getHardwareAddress() != null) {
                        String mac = formatMac(ni.getHardwareAddress());
                        if (!mac.isEmpty()) {
                          jg.writeStringField("mac", mac);
                        }
                      }
                      jg.writeEndObject();
                    }
                  }
                  jg.writeEndArray();
    
                } catch (SocketException e) {
                  if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
                    agent.IAgent_getModuleFeedback().trace("Unable to get list of network interfaces");
                  }
                }
              }
            jg.writeEndObject();
          jg.writeEndObject();
        jg.writeEndArray();
        jg.writeFieldName("edges");
        jg.writeStartArray();
        jg.writeEndArray();
      jg.writeEndObject();
    jg.writeEndObject();

    try {
      String jsonString = jg.toString();

      // Without a post office the connection is gone. Returning false leaves the report time
      // unchanged, so the next call tries again.
      if (server.getPostOffice() == null) {
        agent.IAgent_getModuleFeedback().debug("Agent "+qualifiedAgent+
            " connection to EM lost, cannot send attributes");
        return false;
      }

      RemoteHttpResponse ret =
          new RemoteHttpCallClient(server.getPostOffice()).doPost("/apm/appmap/ats/graph/store", jsonString, null);
      // Integer division keeps only the status class: 204/100 is 2 and passes, 302/100 is 3 and
      // fails.
      if (ret.getHttpCode()/100 != 2) {
        agent.IAgent_getModuleFeedback().error("Unexpected respond from topology store: " +
            ret.getHttpCode() + " " + ret.getReasonPhrase() + " Body:" +
            (ret.getResponseBody() == null ? null : new String(ret.getResponseBody())));
        return false;
      }
      agent.IAgent_getModuleFeedback().info("Agent "+qualifiedAgent+
            " attributes sent to EM successfully");
      agent.IAgent_getModuleFeedback().debug("Agent attributes: "+jsonString);
      return true;
    } catch (Exception e) {
        agent.IAgent_getModuleFeedback().warn("Exception posting agent attributes");
        agent.IAgent_getModuleFeedback().debug(e);
        return false;
    }
  }


  /**
   * Each byte becomes two lowercase hex digits joined by ':', e.g. {0x00, 0x1A, 0xFF} gives
   * "00:1a:ff". %02x treats a byte as unsigned, and an empty array gives "". The capacity of 18
   * holds six bytes (17 chars).
   */
  public static String formatMac(byte[] hardwareAddress) {
    StringBuilder sb = new StringBuilder(18);
    for (byte b : hardwareAddress) {
        if (sb.length() > 0)
            sb.append(':');
        sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }


  /**
   * The agent must be non-null because it is read at once. Each call registers another property
   * with the configuration manager.
   */
  public void setAgent(IAgent agent) {
    this.agent = agent;
    this.module = agent.IAgent_getModule();
    this.feedback = agent.IAgent_getModuleFeedback();
    IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
    ConfigurationManager configManager = agent.IAgent_getConfigurationManager();

    final long millisecInMinute = 60*1000;
    LongConfigurationProperty agentVertexTTLProperty =
      new LongConfigurationProperty("introscope.agent.vertex.ttl", Long.valueOf(agentVertexTTL/millisecInMinute),
        null, null, true, true, feedback, module, localizer) {
      @Override
      public void set(Object v) {
        // Converts minutes back to ms, e.g. 60 gives TTL 3,600,000 and interval 1,800,000. The
        // fields are static, so all instances change.
        Long value = (Long) v;
        agentVertexTTL = value * millisecInMinute;
        reportInterval = agentVertexTTL/2;
      }
    };
    configManager.add(agentVertexTTLProperty);
  }

  @Override
  public void visit(NamedAgentBridgeInfo info) {
    reportNamedAgentBridgeInformation(info);
  }

  /**
   * Returns quietly when there is no Isengard connection. The agent is dereferenced, so it must be
   * set.
   */
  public void reportAllNamedAgentBridgeInformation() {
    IsengardServerConnectionManager connection = agent.IAgent_getIsengardServerConnection();
    if (connection == null) {
      return;
    }
    connection.acceptNamedAgentBridgeVisitor(this);
  }

  /**
   * TTL in ms, as last set by the default or the configuration property.
   */
  public static long getAgentVertexTTL() {
    return agentVertexTTL;
  }
}
