/*
 * Holds the address and security settings for one JMX server connection. Instances come only from
 * the static factories: newInstanceFromUrl keeps the given URL and takes host and port from
 * Utils.findHostPort, while the host/port factories build an RMI JNDI service URL from host, port
 * and a service path ("jmxrmi" and port 1099 when not given). Host, port and URL are fixed at
 * construction; credentials, SSL flags and SSL settings are set afterwards through setters. equals
 * and hashCode cover every field including the mutable ones, so calling a setter on an instance
 * already used as a hash key changes its hash.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Utils;

import java.util.Objects;

/**
 * JmxConnectionInfo represents connection information of a single JMX Server.
 */
public class JmxConnectionInfo {

    private final String url;
    private final String host;
    private final int port;
    private String authUserName;
    private String authPassword;
    private boolean sslEnabled = false;
    private boolean isRegistrySecure = false;
    private SSLSettings sslSettings;

    /**
     * Host and port depend on how many parts findHostPort returns: two parts give host and parsed
     * port, one part gives the host with port 0, and any other count gives host "unknown" with
     * port 0.
     */
    private JmxConnectionInfo(String url) {
        this.url = url;
        String[] hostPort = Utils.findHostPort(url);
        if (hostPort.length == 2) {
            host = hostPort[0];
            // A non-numeric port part makes Integer.valueOf throw NumberFormatException, which
            // propagates out of newInstanceFromUrl.
            port = Integer.valueOf(hostPort[1]);
        } else if (hostPort.length == 1) {
            host = hostPort[0];
            port = 0;
        } else {
            host = "unknown";
            port = 0;
        }
    }

    private JmxConnectionInfo(String host, int port) {
        this(host, port, "jmxrmi");
    }

    private JmxConnectionInfo(String host, int port, String servicePath) {
        this.host = host;
        this.port = port;
        url = String.format("service:jmx:rmi:///jndi/rmi://%s:%d/%s", host, port, servicePath);
    }

    public String getUrl() {
        return this.url;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public void setAuthUserName(String authUserName) {
        this.authUserName = authUserName;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean isRegistrySecure() {
        return isRegistrySecure;
    }

    public void setRegistrySecure(boolean registrySecure) {
        isRegistrySecure = registrySecure;
    }

    public SSLSettings getSslSettings() {
        return sslSettings;
    }

    public void setSslSettings(SSLSettings sslSettings) {
        this.sslSettings = sslSettings;
    }

    public String getHostPort() {
        return Utils.genKey(host, port);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JmxConnectionInfo other = (JmxConnectionInfo) o;
        // Credentials and SSL settings take part, so two infos for the same host and port but
        // different user names or passwords are not equal.
        return Objects.equals(this.getHost(), other.getHost()) &&
            this.getPort() == other.getPort() &&
            Objects.equals(this.getUrl(), other.getUrl()) &&
            Objects.equals(this.getAuthUserName(), other.getAuthUserName()) &&
            Objects.equals(this.getAuthPassword(), other.getAuthPassword()) &&
            this.isSslEnabled() == other.isSslEnabled() &&
            this.isRegistrySecure() == other.isRegistrySecure() &&
            Objects.equals(this.getSslSettings(), other.getSslSettings());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getHost(), port, getUrl(), getAuthUserName(), getAuthPassword(), isSslEnabled(), isRegistrySecure(), getSslSettings());
    }

    @Override
    public String toString() {
        // User name, password and SSL settings are left out of the text.
        return "host: " + host + ", port:" + port + ", url: " + url + ", ssl: " + sslEnabled + ", registrySSL: " + isRegistrySecure;
    }

    public static JmxConnectionInfo newInstance(String host, int port) {
        return new JmxConnectionInfo(host, port);
    }

    public static JmxConnectionInfo newInstance(String host) {
        // Goes through the two-argument factory, so the URL also gets the default "jmxrmi" service
        // path.
        return newInstance(host, 1099);
    }

    public static JmxConnectionInfo newInstanceFromUrl(String url) {
        return new JmxConnectionInfo(url);
    }

    public static JmxConnectionInfo newInstance(String host, int port, String servicePath) {
        return new JmxConnectionInfo(host, port, servicePath);
    }
}
