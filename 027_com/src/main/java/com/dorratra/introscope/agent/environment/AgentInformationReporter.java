/*
 * Builds a JSON topology document that describes an agent and posts it to the connected server's
 * graph store, with each agent reported at most once per thirty minutes. Reports for the hosting
 * agent go through reportEnvironmentInformation, which adds JVM options and network interfaces and
 * keeps its timestamp in lastReport. reportAllNamedAgentBridgeInformation hands this object to the
 * connection manager as a visitor, so visit and reportNamedAgentBridgeInformation report each
 * bridged agent, keeping the timestamp on its NamedAgentBridgeInfo. A report counts as sent only
 * when the server answers with a 2xx code, so any failure is retried on the next call. setAgent
 * must run before any report.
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
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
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
   * Milliseconds between reports of the same agent: 30 * 60 * 1000 = 1,800,000.
   */
  private static final int REPORT_INTERVAL = 30 * 60 * 1000; //30 minutes
  /**
   * Set through setAgent and read by every report path; reportAllNamedAgentBridgeInformation
   * dereferences it without a null check.
   */
  private volatile IAgent agent;
  /**
   * Starting at 0 makes the first self-report due at once, since the current time minus 0 is far
   * above the interval.
   */
  private long lastReport = 0;
  
  /**
   * Any type other than these three gives null, and the agentType attribute is then left out of
   * the document.
   */
  private String resolveAgentTypeString() {
    KAgentConstants.EAgentType type = agent.IAgent_getType();
    switch (type) {
    case JavaAgent:
      return "java";
    case InfrastructureAgent:
      return "infrastructure";
    case TestAgent:
      return "test";
    }
    
    return null;
  }

  
  public void reportEnvironmentInformation() {
    try {
      String[] agentTriplet = agent.IAgent_getHostProcessAgentTriplet();
      // Joins host, process and agent name with pipes, e.g. "h1", "p", "a" becomes "h1|p|a"; the
      // same form is used for the vertex id and name.
      String qualifiedAgent = agentTriplet[0] + "|" + agentTriplet[1] + "|" + agentTriplet[2];
      String type = resolveAgentTypeString();
      boolean result;    
      // Math.abs also treats the clock moving backwards by more than the interval as a due report.
      if (Math.abs(System.currentTimeMillis() - lastReport) > REPORT_INTERVAL) {
        result = reportEnvironmentInformationInner(qualifiedAgent, type, null, true, true);
        if (result) {
          // Updated only after a confirmed send, so a failed post leaves the report due on the
          // next call.
          lastReport = System.currentTimeMillis();
        }
      }
    } catch (Exception e) {
      // A null agent makes the triplet lookup above throw, and the exception lands here, so the
      // feedback call is skipped in that case.
      if (agent != null) {
        agent.IAgent_getModuleFeedback().error(e);
      }
    }
  }
  
  public void reportNamedAgentBridgeInformation(NamedAgentBridgeInfo info) {
    try {
      String qualifiedAgent = info.getHost() + "|" + info.getProcess() + "|" + info.getAgentName();
      String[] agentTriplet = agent.IAgent_getHostProcessAgentTriplet();
      String hostingAgent = agentTriplet[0] + "|" + agentTriplet[1] + "|" + agentTriplet[2];
      long lastReported = info.getLastTimeAttributesReported();
      boolean result;    
      if (Math.abs(System.currentTimeMillis() - lastReported) > REPORT_INTERVAL) {
        // JVM options and interfaces are not sent for bridged agents; hostingAgent ties the
        // bridged vertex to this agent, and the agent type is taken from the bridge info as given.
        result = reportEnvironmentInformationInner(qualifiedAgent, info.getAgentType(), hostingAgent, false, false);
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
  
  private boolean reportEnvironmentInformationInner(String qualifiedAgent, String type,
      String hostingAgent, boolean sendJvmOpts, boolean sendInterfaces) throws IOException, AgentNotAvailableException {
    // Returns false without sending when there is no agent, no connection or no connected server,
    // so the caller keeps the report due.
    if (agent == null || !agent.IAgent_isIsengardEnabled()) return false;
    
    IsengardServerConnectionManager  connection = agent.IAgent_getIsengardServerConnection();
    if (connection == null) {
      return false;
    }
    ConnectedServer server = connection.getConnectedServer(); 
    if(server == null || !server.isConnected()) return false;

    JsonGenerator jg = new JsonGenerator();
    
    // The shape is {"layer", "graph": {"vertices": [{"id", "attributes": {...}}], "edges": []}},
    // with exactly one vertex.
    jg.writeStartObject();
    jg.writeStringField("layer", "APM_INFRASTRUCTURE");
    jg.writeFieldName("graph");
    jg.writeStartObject();
    jg.writeFieldName("vertices");
    jg.writeStartArray();
    jg.writeStartObject();
    jg.writeStringField("id", "AGENT:" + qualifiedAgent);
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
    
    if (sendJvmOpts) {
      RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
      if (runtimeMxBean != null) {
        List<String> arguments = runtimeMxBean.getInputArguments();
        if (arguments != null) {
          jg.writeFieldName("jvmOpts");
          jg.writeStartArray();
          for (String argument : arguments) {
            // System properties are dropped, so "-Xmx512m" is kept and "-Dfoo=bar" is not.
            if (argument != null && !argument.startsWith("-D")) {
              jg.writeString(argument);
            }
          }
          jg.writeEndArray();
        }
      }
    }
    
    if (sendInterfaces) {
    
      // A SocketException is only traced, and the document is still completed and posted.
      try{
       jg.writeFieldName("networkInterfaces");
       jg.writeStartArray();
        Enumeration< NetworkInterface > interfaces= NetworkInterface.getNetworkInterfaces();
        while(interfaces.hasMoreElements()){
            NetworkInterface ni = interfaces.nextElement();
            Enumeration< InetAddress > addresses = ni.getInetAddresses();
            // Interfaces that are down contribute nothing to the array.
            if (!ni.isUp())
                // skip interfaces that are down
                continue;
            
            List<InetAddress> addresses2 = new ArrayList<InetAddress>();
            if (addresses != null) {
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // Loopback addresses and addresses with an empty host string are left out.
                    if (!address.isLoopbackAddress()) {  //for 127.0.0.1 or ::1 addresses it's usually useless to log
              if (address.getHostAddress() == null || address.getHostAddress().isEmpty()) {
                continue;
              }
                        addresses2.add(address);
                    }
                }
            }

            // An interface with no remaining addresses gets no object, even if it has a hardware
            // address.
            if (!addresses2.isEmpty()){
              jg.writeStartObject();
              jg.writeFieldName("inet");
              jg.writeStartArray();
                for(InetAddress address:addresses2){
                  jg.writeStartObject();
                  //ipv6 address may end with character % and an interface suffix, we truncate it
                  String hostAddress = address.getHostAddress();
                  if (hostAddress.contains("%")) {
                    // For example "fe80::1%eth0" becomes "fe80::1".
                    hostAddress = hostAddress.substring(0, hostAddress.indexOf("%"));
                  }
                  jg.writeStringField("addr", hostAddress);
                  // getCanonicalHostName may perform a reverse name lookup for each address, and
                  // it returns the address text when no name is found.
                  jg.writeStringField("host", address.getCanonicalHostName());
                  jg.writeEndObject();
                }
              jg.writeEndArray();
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
      } catch (SocketException e){
        if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
          agent.IAgent_getModuleFeedback().trace("Unable to get list of network interfaces");
        }
      }
    }
    // Closes the attributes, the vertex object and the vertices array, then writes an empty edges
    // array before closing graph and the root.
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
      RemoteHttpCallClient remoteHttpCallClient = new RemoteHttpCallClient(server.getPostOffice());
      RemoteHttpResponse ret = remoteHttpCallClient.doPost("/apm/appmap/ats/graph/store", jsonString, null);
      // Integer division keeps only the status class: 204 / 100 = 2 counts as success, while 302 /
      // 100 = 3 counts as failure.
      if (ret.getHttpCode() / 100 != 2) {
         agent.IAgent_getModuleFeedback().error("Unexpected respond from topology store: " + ret.getHttpCode() + " " + ret.getReasonPhrase() + " Body:" + (ret.getResponseBody() == null ? null : new String(ret.getResponseBody())));
         return false;
      } else {
        agent.IAgent_getModuleFeedback().info("Agent " + qualifiedAgent + " attributes sent to EM successfully");
        agent.IAgent_getModuleFeedback().debug("Agent attributes: " + jsonString);
      }
    } catch (Exception e) {
      // Any failure while posting, including one thrown by the client, is logged and reported as
      // not sent.
      agent.IAgent_getModuleFeedback().error(e);
      return false;
    }
    
    return true;
  }


  /**
   * Writes each byte as two lowercase hex digits joined by colons, so {0x00, 0x1A, (byte)0xFF}
   * gives "00:1a:ff"; %02x prints a negative byte as its unsigned value. Six bytes give 17
   * characters, within the initial capacity of 18. An empty array gives "", which the caller
   * skips.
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


  public void setAgent(IAgent agent) {
    this.agent = agent;
  }


  /**
   * Called back through acceptNamedAgentBridgeVisitor, once for each bridge the connection manager
   * visits.
   */
  @Override
  public void visit(NamedAgentBridgeInfo info) {
    reportNamedAgentBridgeInformation(info);
  }


  /**
   * Does nothing when there is no connection; the interval check for each bridge happens inside
   * reportNamedAgentBridgeInformation.
   */
  public void reportAllNamedAgentBridgeInformation() {
    IsengardServerConnectionManager  connection = agent.IAgent_getIsengardServerConnection();
    if (connection == null) {
      return;
    }
    
    connection.acceptNamedAgentBridgeVisitor(this);
  }
}
