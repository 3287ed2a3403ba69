/*
 * Holds the settings needed to open one JMX connection: a service URL with its host and port,
 * optional credentials, and SSL options. Instances come only from the static factories. These
 * either build the URL from host, port and service path, or take a URL and derive host and port
 * from it. After that, url, host and port are fixed, while credentials and SSL settings are set
 * through setters. equals and hashCode cover the same fields, so two instances that differ in any
 * setting, credentials included, count as different.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Utils;

import java.util.Objects;

/**
 * A info class to store JMX connection settings.
 */
public class JmxConnectionInfo {

    // derived
    private final String url;
    private final String host;
    private final int port;

    // auth
    private String authUserName;
    private String authPassword;

    private boolean sslEnabled = false;
    private boolean isRegistrySecure = false;
    private SSLSettings sslSettings;

    // ----------------------------------------------------------------------------
    // Ctor
    // ----------------------------------------------------------------------------

    private JmxConnectionInfo(String url) {
        this.url = url;
        // Utils.findHostPort splits the URL, and the array length picks the case: two elements
        // give a host and a numeric port, one gives a host with port 0, and anything else leaves
        // host "unknown" with port 0.
        String[] hostPort = Utils.findHostPort(url);
        if (hostPort.length == 2) {
            host = hostPort[0];
            // Integer.valueOf throws NumberFormatException if the second element is not a decimal
            // integer, so a bad port makes newInstanceFromUrl fail instead of falling back to 0.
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
        // Defaults the service path to "jmxrmi", so newInstance(host, port) and newInstance(host,
        // port, "jmxrmi") produce the same URL.
        this(host, port, "jmxrmi");
    }

    private JmxConnectionInfo(String host, int port, String servicePath) {
        this.host = host;
        this.port = port;
        this.url = String.format("service:jmx:rmi:///jndi/rmi://%s:%d/%s", host,
                                 port, servicePath);
    }

    // ----------------------------------------------------------------------------
    // Getters
    // ----------------------------------------------------------------------------

    public String getUrl() {
        return url;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    // ----------------------------------------------------------------------------
    // Authentication
    // ----------------------------------------------------------------------------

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

    //----------------------------------------------------------------------------
    // Getters and setters - SSL
    //----------------------------------------------------------------------------

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean isRegistrySecure() {
        return isRegistrySecure;
    }

    public void setRegistrySecure(boolean isRegistrySecure) {
        this.isRegistrySecure = isRegistrySecure;
    }

    public SSLSettings getSslSettings() {
        return sslSettings;
    }

    public void setSslSettings(SSLSettings sslSettings) {
        this.sslSettings = sslSettings;
    }

    public String getHostPort() {
        // Combines only host and port through Utils.genKey, so instances with the same host and
        // port share this key even when their credentials, URL or SSL options differ.
        return Utils.genKey(host, port);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        JmxConnectionInfo other = (JmxConnectionInfo) o;
        return  Objects.equals(getHost(), other.getHost()) &&
                getPort() == other.getPort() &&
                Objects.equals(getUrl(), other.getUrl()) &&
                Objects.equals(getAuthUserName(), other.getAuthUserName()) &&
                Objects.equals(getAuthPassword(), other.getAuthPassword()) &&
                isSslEnabled() == other.isSslEnabled() &&
                isRegistrySecure() == other.isRegistrySecure() &&
                Objects.equals(getSslSettings(), other.getSslSettings());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping the two consistent; because
        // credentials and SSL fields have setters, changing them after the instance is placed in a
        // hash-based collection changes its hash.
        return Objects.hash(getHost(),
                            port,
                            getUrl(),
                            getAuthUserName(),
                            getAuthPassword(),
                            isSslEnabled(),
                            isRegistrySecure(),
                            getSslSettings());
    }

    @Override
    public String toString() {
        // Lists only host, port, URL and the two SSL flags, leaving out user name, password and
        // SSL settings.
        return new StringBuilder()
                   .append("host: ").append(host)
                   .append(", port:").append(port)
                   .append(", url: ").append(url)
                   .append(", ssl: ").append(sslEnabled)
                   .append(", registrySSL: ").append(isRegistrySecure)
                   .toString();
    }

    // ----------------------------------------------------------------------------
    // Factory methods
    // ----------------------------------------------------------------------------

    public static JmxConnectionInfo newInstance(String host, int port) {
        return new JmxConnectionInfo(host, port);
    }

    public static JmxConnectionInfo newInstance(String host) {
        // Uses port 1099 and, through the two-argument constructor, the "jmxrmi" service path.
        return newInstance(host, 1099);
    }

    public static JmxConnectionInfo newInstanceFromUrl(String url) {
        // Unlike the other factories, keeps the URL as given and derives host and port from it
        // instead of building it.
        return new JmxConnectionInfo(url);
    }

    public static JmxConnectionInfo newInstance(String host, int port, String servicePath) {
        return new JmxConnectionInfo(host, port, servicePath);
    }

}
