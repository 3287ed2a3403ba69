package com.ca.apm.agent.jmxclient.api;

import java.util.Objects;

/**
 * Holds information about Agent to AppMap Transactional Controller Vertexes.
 */
public class JmxAtcVertexInfo {
    /**
     * Only this name takes part in equals, hashCode and toString. Two instances with the same name
     * but different ids or paths are equal.
     */
    private final String atcVertexName;
    private long refreshInterval = 0;
    private String configFilePath;
    private String jmxCorId;

    /**
     * Creates new instance with the default name.
     */
    public JmxAtcVertexInfo() {
        // Default vertex name is "JMX System".
        this("JMX System");
    }

    /**
     * Creates new instance with specified name
     *
     * @param atcVertexName vertex name
     */
    public JmxAtcVertexInfo(final String atcVertexName) {
        this.atcVertexName = atcVertexName;
    }

    /**
     * Gets the name of vertex.
     *
     * @return the name of vertex.
     */
    public String getAtcVertexName() {
        return atcVertexName;
    }

    /**
     * Gets the refresh interval for vertex.
     *
     * @return the refresh interval for vertex.
     */
    private long getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * Sets the refresh interval for vertex.
     *
     * @param refreshInterval refresh interval for vertex.
     */
    private void setRefreshInterval(final long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    /**
     * Gets the vertex config file path.
     *
     * @return the vertex config file path.
     */
    private String getConfigFilePath() {
        return configFilePath;
    }

    /**
     * Sets the vertex config file path.
     *
     * @param configFilePath vertex config file path.
     */
    private void setConfigFilePath(final String configFilePath) {
        this.configFilePath = configFilePath;
    }

    /**
     * Sets id of this vertex.
     *
     * @param jmxCorId id of this vertex.
     */
    public void setJmxCorId(final String jmxCorId) {
        // The id is not part of hashCode, so changing it keeps an instance findable in hash-based
        // collections.
        this.jmxCorId = jmxCorId;
    }

    /**
     * Gets id of this vertex.
     *
     * @return the ATC vertex id.
     */
    public String getJmxCorId() {
        return jmxCorId;
    }

    /**
     * Exact class match is required, so a subclass instance never equals a plain instance.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final JmxAtcVertexInfo other = (JmxAtcVertexInfo) o;
        return Objects.equals(atcVertexName, other.atcVertexName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(atcVertexName);
    }

    @Override
    public String toString() {
        return "{atcVertexName: " + atcVertexName + "}";
    }
}
