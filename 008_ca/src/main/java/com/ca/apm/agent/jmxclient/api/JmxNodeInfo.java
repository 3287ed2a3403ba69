/*
 * Bundles a system name with the connection, metric and ATC vertex information for one JMX system.
 * The convenience constructors fill defaults and pass them through Utils.formatNodeName: name "JMX
 * System", metric root template "JMX|{name} on {host}_{port}", vertex name template "{name} on
 * {host}_{port}", whitelist "*:*" and an empty blacklist. Constructors taking host and port create
 * a new JmxConnectionInfo with the default "jmxrmi" service path; the others take ready-made info
 * objects. Equality and hash use the three info objects but not the name.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Utils;

import java.util.Objects;

/**
 * JmxNodeInfo represents information of a single JMX System
 */
public class JmxNodeInfo {

    private final String name;
    private final JmxConnectionInfo connInfo;
    private final JmxMetricInfo metricInfo;
    private final JmxAtcVertexInfo vertexInfo;

    public JmxNodeInfo(String host, int port) {
        this("JMX System", host, port);
    }

    public JmxNodeInfo(String name, String host, int port) {
        // Supplies the default metric root and vertex name templates, then defers to the
        // five-argument constructor.
        this(
            host,
            port,
            name,
            Utils.formatNodeName("JMX|{name} on {host}_{port}", name, host, port), // default metric root
            Utils.formatNodeName("{name} on {host}_{port}", name, host, port) // default ATC vertex name
        );
    }

    /**
     * The vertex name "{name} on {host}_{port}" is formatted with the given name, host and port.
     */
    public JmxNodeInfo(String host, int port, String name, String metricRoot) {
        this(host, port, name, metricRoot, Utils.formatNodeName("{name} on {host}_{port}", name, host, port));
    }

    /**
     * This constructor accepts optional parameter atcVertexName.
     * @param host
     * @param port
     * @param name
     * @param metricRoot
     * @param atcVertexName
     */
    public JmxNodeInfo(String host, int port, String name, String metricRoot, String atcVertexName) {
        this.name = name;
        // Built through newInstance(host, port), so the URL always uses the "jmxrmi" service path.
        connInfo = JmxConnectionInfo.newInstance(host, port);
        // metricRoot is formatted again here with the connection's host and port, so callers may
        // pass it as a template containing the placeholders.
        String metricNodeName = Utils.formatNodeName(metricRoot, this.name, connInfo.getHost(), connInfo.getPort());
        // Default filters: "*:*" whitelist, empty blacklist, force discovery "false" and the
        // default module paths.
        metricInfo = new JmxMetricInfo(metricNodeName, "*:*", "");
        vertexInfo = new JmxAtcVertexInfo(atcVertexName);
    }

    public JmxNodeInfo(String name, JmxConnectionInfo connInfo, JmxMetricInfo metricInfo) {
        this(name, connInfo, metricInfo,
                new JmxAtcVertexInfo(
                        Utils.formatNodeName("{name} on {host}_{port}", name, connInfo.getHost(), connInfo.getPort())
                )
        );
    }

    public JmxNodeInfo(String name, JmxConnectionInfo connInfo, JmxMetricInfo metricInfo, JmxAtcVertexInfo vertexInfo) {
        this.name = name;
        this.connInfo = connInfo;
        this.metricInfo = metricInfo;
        this.vertexInfo = vertexInfo;
    }

    public JmxNodeInfo(JmxNodeInfo otherJmxNode) {
        // Shallow copy: members are shared with otherJmxNode
        this.name = otherJmxNode.getSystemName();
        this.connInfo = otherJmxNode.getConnInfo();
        this.metricInfo = otherJmxNode.getMetricInfo();
        this.vertexInfo = otherJmxNode.getAtcVertexInfo();
    }

    public JmxNodeInfo(JmxConnectionInfo connInfo, JmxMetricInfo metricInfo) {
        this("JMX System", connInfo, metricInfo);
    }

    public JmxConnectionInfo getConnInfo() {
        return connInfo;
    }

    public JmxMetricInfo getMetricInfo() {
        return metricInfo;
    }

    public JmxAtcVertexInfo getAtcVertexInfo() {
        return vertexInfo;
    }

    public String getHost() {
        return getConnInfo().getHost();
    }

    public int getPort() {
        return getConnInfo().getPort();
    }

    public String getMetricRoot() {
        return getMetricInfo().getMetricRoot();
    }

    public String getSystemName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JmxNodeInfo other = (JmxNodeInfo) o;
        // The system name is not part of equality; only the three info objects are compared.
        return eqauls(this, other);
    }

    /**
     * Both arguments must be non-null, since their getters are called directly.
     */
    public static boolean eqauls(JmxNodeInfo node1, JmxNodeInfo node2) {
        return Objects.equals(node1.getConnInfo(), node2.getConnInfo()) &&
            Objects.equals(node1.getMetricInfo(), node2.getMetricInfo()) &&
            Objects.equals(node1.getAtcVertexInfo(), node2.getAtcVertexInfo());
    }

    @Override
    public int hashCode() {
        // Host and port come from the connection info, which equals already compares, and the name
        // is left out, so equal nodes always hash alike.
        return Objects.hash(getHost(), getPort(), getConnInfo(), getMetricInfo(), getAtcVertexInfo());
    }

    public String getHostPort() {
        // Readable form used in log messages; it differs from JmxConnectionInfo.getHostPort, which
        // builds its key through Utils.genKey.
        return "host - " + getHost() + ", port - " + getPort();
    }

    @Override
    public String toString() {
        return "{name: " + name + ", connection info: " + connInfo + ", metric root path: " + getMetricRoot() + "}";
    }

    public String detail() {
        // Unlike toString, prints the whole metric info rather than only its metric root.
        return "{name: " + name + ", connection info: " + connInfo +", metricInfo: " + metricInfo + "}";
    }

}
