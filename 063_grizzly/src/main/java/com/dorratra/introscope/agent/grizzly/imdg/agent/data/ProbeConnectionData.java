package com.dorratra.introscope.agent.grizzly.imdg.agent.data;

import com.dorratra.introscope.agent.grizzly.imdg.data.GridData;

/**
 * Grid data describing a probe connection
 *
 */
public class ProbeConnectionData implements GridData {

    /**
     * the instance ID
     */
    private String instanceId;

    /**
     * the probe name
     */
    private String probe;

    /**
     * the name or path to the program name running the probe in this connection
     */
    private String program;

    /**
     * the probes host name
     */
    private String probeHost;

    /**
     * the port the probe is talking on to our agent
     */
    private int probePort;

    /**
     * the agent key
     */
    private String agentKey;

    /**
     * the node's key
     */
    private String nodeKey;

    /**
     * default constructor
     */
    public ProbeConnectionData() {
        // empty constructor
    }

    /**
     * gets the instance identifier of the probe
     *
     * @return the instance identifier
     */
    public String getInstanceId() {
        // Like every String field here, this is null until its setter runs.
        return instanceId;
    }

    /**
     * Sets the instance identifier from the data
     *
     * @param instanceId the agent's instance identifier
     */
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * The probe name
     *
     * @return the probe name
     */
    public String getProbe() {
        return probe;
    }

    /**
     * the name of the probe
     *
     * @param probe the probe name
     */
    public void setProbe(String probe) {
        this.probe = probe;
    }

    /**
     * the name of the program running the application
     *
     * @return the program name
     */
    public String getProgram() {
        return program;
    }

    /**
     * set the name or path to the program that is running.
     *
     * @param program the program name
     */
    public void setProgram(String program) {
        this.program = program;
    }

    /**
     * gets the probe's host name
     *
     * @return the probe host name
     */
    public String getProbeHost() {
        return probeHost;
    }

    /**
     * sets the probes host name
     *
     * @param probeHost the host name of the probe instance
     */
    public void setProbeHost(String probeHost) {
        this.probeHost = probeHost;
    }

    /**
     * the port the probe is talking on.
     *
     * @return the probe's port
     */
    public int getProbePort() {
        // This returns 0 if setProbePort was never called.
        return probePort;
    }

    /**
     * Sets the port number the probe is talking on
     *
     * @param probePort the port number
     */
    public void setProbePort(int probePort) {
        // There is no range check, so negative values or values above 65535 are stored as given.
        this.probePort = probePort;
    }

    /**
     * the agent key
     *
     * @return the agent key
     */
    public String getAgentKey() {
        return agentKey;
    }

    /**
     * set the agent key
     *
     * @param agentKey the key to set
     */
    public void setAgentKey(String agentKey) {
        this.agentKey = agentKey;
    }

    /**
     * get the node key
     *
     * @return the node key
     */
    public String getNodeKey() {
        return nodeKey;
    }

    /**
     * set the node key
     *
     * @param nodeKey the node key to set
     */
    public void setNodeKey(String nodeKey) {
        this.nodeKey = nodeKey;
    }

    /**
     * This class does not override equals or hashCode. Two instances with identical fields are
     * unequal, and set or map lookups go by reference.
     */
    @Override
    public String toString() {
        // All seven fields are printed, and unset strings show as 'null'. For example, a fresh
        // instance prints probe='null' and probePort=0.
        return "ProbeConnectionData{" +
                "instanceId='" + instanceId + '\'' +
                ", probe='" + probe + '\'' +
                ", program='" + program + '\'' +
                ", probeHost='" + probeHost + '\'' +
                ", probePort=" + probePort +
                ", agentKey='" + agentKey + '\'' +
                ", nodeKey='" + nodeKey + '\'' +
                '}';
    }
}
