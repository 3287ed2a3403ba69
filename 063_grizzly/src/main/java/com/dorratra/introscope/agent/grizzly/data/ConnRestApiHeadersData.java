package com.dorratra.introscope.agent.grizzly.data;

import java.io.Serializable;

/**
 * A class that represents the headers used from the agent REST API calls
 *
 */
public class ConnRestApiHeadersData implements Serializable {

    /**
     * The instance id of the agent
     */
    private String instaId;

    /**
     * The probe name
     */
    private String probe;

    /**
     * The PID of the agent instance
     */
    private String pid;

    /**
     * the type of connection to make
     */
    private String connectionType;

    /**
     * the version of the probe
     */
    private String version;

    /**
     * used when retrying command connections to determine if the request is a valid connection test.
     * An empty, blank or null value means the connection cannot be retried.
     */
    private String retryMessage;

    /**
     * if the agent connection is new, then we need to know the connection hostname
     */
    private String requestHostName;

    /**
     * used to determine if a connection was reset and connections need to be re-established.
     * This is set when the Collector determines an incoming message is of type to create a new connection
     */
    private boolean connectionMessage;

    /**
     * The default constructor
     */
    public ConnRestApiHeadersData() {
        // empty constructor
    }

    /**
     * Get the instance id of the agent
     *
     * @return the instance id
     */
    public String getInstaId() {
        return instaId;
    }

    /**
     * Set the instance id of the agent
     *
     * @param instaId the instance id
     */
    public void setInstaId(String instaId) {
        this.instaId = instaId;
    }

    /**
     * Gets the name of the probe running on the client.
     *
     * @return the probe name
     */
    public String getProbe() {
        return probe;
    }

    /**
     * Sets the name of probe running on the client
     *
     * @param probe the probe name
     */
    public void setProbe(String probe) {
        this.probe = probe;
    }

    /**
     * Gets the process ID of the application running on the client
     *
     * @return the PID
     */
    public String getPid() {
        return pid;
    }

    /**
     * Sets the process ID of the application running on the client
     *
     * @param pid the process ID of the application running on the client
     */
    public void setPid(String pid) {
        this.pid = pid;
    }

    /**
     * Gets the type of the connection being created with the Collector.
     *
     * @return the name of the connection type needed by the agent
     */
    public String getConnectionType() {
        return connectionType;
    }

    /**
     * Sets the type of the connection being created with the Collector.
     *
     * @param connectionType the connection type
     */
    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * set the version of the probe running on the Agent
     *
     * @param version the version string reported by the probe
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * get the version of the probe running on this Agent
     *
     * @return the version string
     */
    public String getVersion() {
        return version;
    }

    /**
     * gets the retry connection message.
     *
     * @return the connection message.
     */
    public String getRetryMessage() {
        return retryMessage;
    }

    /**
     * set the retry connection message.
     *
     * @param retryMessage the message to set
     */
    public void setRetryMessage(String retryMessage) {
        this.retryMessage = retryMessage;
    }

    /**
     * If there is a non-blank retry message returns true, otherwise false
     *
     * @return returns true if we can retry the connection, otherwise false.
     */
    public boolean canRetryConnection() {
        // Trimming first makes whitespace-only values count as absent. null, "" and "   " all give
        // false, while " x " gives true. trim removes only characters up to U+0020.
        return retryMessage != null && !retryMessage.trim().isEmpty();
    }

    /**
     * Is this request a connection message
     *
     * @return true if connection message, otherwise false
     */
    public boolean isConnectionMessage() {
        // This is false until setConnectionMessage is called. The controller sets it on every
        // dataConn and speak request, but disconnect leaves it as parsed.
        return connectionMessage;
    }

    /**
     * set the connection message flag
     *
     * @param connectionMessage true if the current message is connection message
     */
    public void setConnectionMessage(boolean connectionMessage) {
        this.connectionMessage = connectionMessage;
    }

    /**
     * gets the host name of the agent from the request
     *
     * @return the request hostname
     */
    public String getRequestHostName() {
        // This is null unless set. The controller asks for it only when the request is a
        // connection message.
        return requestHostName;
    }

    /**
     * Sets the request hostname for the agent that created the connection
     *
     * @param requestHostName the request hostname
     */
    public void setRequestHostName(String requestHostName) {
        this.requestHostName = requestHostName;
    }

    /**
     * The label reads DataConnRestApiHeaders rather than the class name, so search logs for that
     * text. retryMessage, requestHostName and connectionMessage are left out of the output.
     */
    @Override
    public String toString() {
        return "DataConnRestApiHeaders{" +
                "instaId='" + instaId + '\'' +
                ", probe='" + probe + '\'' +
                ", pid='" + pid + '\'' +
                ", connectionType='" + connectionType + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
