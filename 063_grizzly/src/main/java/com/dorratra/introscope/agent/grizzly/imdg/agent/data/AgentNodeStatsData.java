package com.dorratra.introscope.agent.grizzly.imdg.agent.data;

import com.dorratra.introscope.agent.grizzly.imdg.data.GridData;

import java.util.Objects;

/**
 * Grid data holding the probe connection statistics of an agent on a node
 *
 */
public class AgentNodeStatsData implements GridData {

    /**
     * the number of connections
     */
    private int probesCount;

    /**
     * the agent name
     */
    private String agentName;

    /**
     * the process name
     */
    private String processName;

    /**
     * the host name
     */
    private String hostName;

    /**
     * the agent key
     */
    private String agentKey;

    /**
     * the node's key
     */
    private String nodeKey;

    /**
     * Is this a copy of the main data or a local copy?  This is used to determine if we
     * should update the holder.  All copies should be true, main storage entries false.
     */
    private boolean localCopy;

    /**
     * the constructor
     */
    public AgentNodeStatsData() {
        // empty constructor
    }

    /**
     * increments the probes count
     *
     * @return the new value
     */
    public int incrementProbesCount() {
        // A plain ++ on an int is not atomic, so concurrent callers need outside synchronization
        // or updates can be lost. It wraps from Integer.MAX_VALUE to Integer.MIN_VALUE.
        return ++probesCount;
    }

    /**
     * Decrements the probes count
     *
     * @return the new value
     */
    public int decrementProbesCount() {
        // There is no floor at zero. Decrementing from 0 returns -1, so unmatched removals drive
        // the count negative.
        return --probesCount;
    }

    /**
     * gets the number of probes currently running on this agent instance
     *
     * @return the probe count
     */
    public int getProbesCount() {
        return probesCount;
    }

    /**
     * sets the number of probes currently running on this instance
     *
     * @param probesCount the number of probes running in this instance
     */
    public void setProbesCount(int probesCount) {
        this.probesCount = probesCount;
    }

    /**
     * gets the name of this agent
     *
     * @return the agent name
     */
    public String getAgentName() {
        return agentName;
    }

    /**
     * set the name of this agent
     *
     * @param agentName the agent name
     */
    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    /**
     * gets the process name that is running
     *
     * @return the process name
     */
    public String getProcessName() {
        return processName;
    }

    /**
     * Sets the process name of the agent running the probes
     *
     * @param processName the process name
     */
    public void setProcessName(String processName) {
        this.processName = processName;
    }

    /**
     * returns the host name of this agent instance
     *
     * @return the host name of this agent
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * sets the host name of this agent
     *
     * @param hostName the agent host name
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * gets the agent key
     *
     * @return the agent key
     */
    public String getAgentKey() {
        return agentKey;
    }

    /**
     * sets the agent key
     *
     * @param agentKey the agent key
     */
    public void setAgentKey(String agentKey) {
        this.agentKey = agentKey;
    }

    /**
     * gets the node key
     *
     * @return the node key
     */
    public String getNodeKey() {
        return nodeKey;
    }

    /**
     * sets the node key
     *
     * @param nodeKey the node key to set
     */
    public void setNodeKey(String nodeKey) {
        this.nodeKey = nodeKey;
    }

    /**
     * True if this data is a local copy and should not be placed back in the distributed storage.
     * False if we should put the data back in the distributed storage.
     *
     * @return true if a local copy, otherwise false
     */
    public boolean isLocalCopy() {
        return localCopy;
    }

    /**
     * Sets the local copy flag.  Set to true to prevent updating distributed storage, otherwise false
     * to update distributed storage.
     *
     * @param localCopy true if a local copy, otherwise false
     */
    public void setLocalCopy(boolean localCopy) {
        this.localCopy = localCopy;
    }

    /**
     * creates a copy of the current object, marked as a local copy.
     *
     * @return the local copy
     */
    public AgentNodeStatsData newCopy() {
        // Every field is copied. Strings are immutable and the count is a primitive, so changing
        // the copy's count or names never affects this object.
        AgentNodeStatsData localData = new AgentNodeStatsData();

        localData.setAgentKey(this.agentKey);
        localData.setNodeKey(this.nodeKey);
        localData.setProbesCount(this.probesCount);
        // The copy is always marked local, whatever this.localCopy is. A copy of a main entry
        // (false) therefore comes back true.
        localData.setLocalCopy(true);
        localData.setAgentName(this.agentName);
        localData.setHostName(this.hostName);
        localData.setProcessName(this.processName);

        return localData;
    }

    /**
     * Checks if this equal to the other object
     *
     * @param o the object to check
     * @return true if equal, otherwise false
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AgentNodeStatsData that = (AgentNodeStatsData) o;
        // Identity is agentKey plus nodeKey only. Entries that differ in probesCount, names or
        // localCopy are equal, so a local copy equals its source. Two null keys also compare
        // equal.
        return Objects.equals(agentKey, that.agentKey) && Objects.equals(nodeKey, that.nodeKey);
    }

    /**
     * returns the hash of this bean
     */
    @Override
    public int hashCode() {
        // This hashes the same two fields equals compares, to keep the equals/hashCode contract.
        // Change both methods together.
        return Objects.hash(agentKey, nodeKey);
    }

    /**
     * builds a debug friendly version of the object
     *
     * @return the object string
     */
    @Override
    public String toString() {
        return "AgentNodeStatsData{" +
                "probesCount=" + probesCount +
                ", agentName='" + agentName + '\'' +
                ", processName='" + processName + '\'' +
                ", hostName='" + hostName + '\'' +
                ", agentKey='" + agentKey + '\'' +
                ", nodeKey='" + nodeKey + '\'' +
                ", localCopy=" + localCopy +
                '}';
    }
}
