/*
 * Holds the string keys and fixed values used in messages to the agent controller. These are
 * property names that describe the agent, two API version strings, a handshake token, JSON field
 * names and type values, message type names, and a response code. Everything is a static final
 * constant in a final class, so nothing here carries state.
 */
package com.dorratra.introscope.acc.agent;

/**
 * This class hosts the constants used to send messages to the ACC.
 */
public final class AccServiceConstants {
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////      Agent specific data /////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    // agent specific properties sent to the agent controller.
    public static final String kAgentInstallPath = "acc.agent.installpath";
    public static final String kAgentName        = "acc.agent.name";
    public static final String kAgentLastName    = "acc.agent.last.name";
    public static final String kAgentVersion     = "acc.agent.version";
    public static final String kAgentProcessName = "acc.agent.processname";
    public static final String kAgentHostName    = "acc.agent.hostname";
    public static final String kAgentCollector   = "acc.agent.collector";
    /**
     * The collector port is sent under its own key, separate from the collector.
     */
    public static final String kAgentCollectorPort   = "acc.agent.collector.port";
    public static final String kAgentMetrics     = "acc.agent.metriccount";
    public static final String kAgentMsgType     = "acc.agent.msgtype";
    /**
     * The process id key, kept beside the process name and host name keys.
     */
    public static final String kAgentPID         = "acc.agent.pid";

    // the supported agent controller api version
    public static final String kAPIVersion = "1.0";
    /**
     * A second supported API version, kept alongside kAPIVersion "1.0".
     */
    public static final String kAPIVersion20 = "2.0";
    /**
     * A fixed token string used in the handshake with the controller.
     */
    public static final String kMagicHandshake = "APMACC-Controller";
    /**
     * The field names used in the JSON messages; the entries that follow are the type values.
     */
    public static final String kJsonVersion = "version";
    public static final String kJsonType = "type";
    public static final String kJsonProperties = "properties";
    public static final String kJsonEnvironment = "environment";
    public static final String kJsonJavaAgent = "JavaAgent";
    public static final String kJsonEPAgent = "ep-agent";
    public static final String kJsonExtType = "extType";
    public static final String kJsonExtJavaAgent = "java-agent";
    // message types sent to the agent controller.
    public static final String kMsgTypeRegistration = "registration";
    /**
     * Message type names; the registration type sits beside these three.
     */
    public static final String kMsgTypeHeartbeat= "heartbeat";
    public static final String kMsgTypeMetricCount = "metriccount";
    public static final String kMsgTypePing = "ping";

    ////////////////////////////////////////////////////////////////////////////
    //////////////////// Agent Controller Return Codes  ////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    public static final byte kOKResponse = (byte)0;

}
