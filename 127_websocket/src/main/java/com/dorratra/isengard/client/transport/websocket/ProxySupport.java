/*
 * Keeps one shared proxy configuration that initialize sets and the getters read. With none set,
 * the getters give null, or false for authentication, which means a direct connection without
 * proxy credentials.
 */
package com.dorratra.isengard.client.transport.websocket;

import com.dorratra.isengard.postofficehub.link.http.client.ProxyConfiguration;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;

/**
 * The HTTP proxy the WebSocket connections go through, from the transport's proxy properties
 * (transport.http.proxy.host, .port, .username, .password: agentManager.httpProxy.* in the
 * profile). Each new WebSocket connection reads the properties again.
 */
final class ProxySupport
{
    /**
     * Volatile so a configuration set on one thread is seen by connections on others; each getter
     * reads it once into a local, so a concurrent initialize cannot null it between the check and
     * the use.
     */
    private static volatile ProxyConfiguration sConfiguration;

    private ProxySupport()
    {
    }

    static void initialize(IndexedProperties properties, IModuleFeedbackChannel feedback, Module module)
    {
        try
        {
            sConfiguration = ProxyConfiguration.newInstance(properties, feedback, module);
        }
        catch (UnknownHostException e)
        {
            // An unresolvable host clears any earlier configuration, so later connections go
            // direct rather than through an old proxy.
            feedback.error(module, "Cannot resolve the HTTP proxy host, connecting without the proxy: " + e.getMessage());
            sConfiguration = null;
        }
    }

    /**
     * @return the proxy, or null for a direct connection
     */
    static Proxy getProxy()
    {
        ProxyConfiguration configuration = sConfiguration;
        if (configuration == null)
        {
            return null;
        }
        // Builds a new HTTP Proxy on each call from the configuration's host name and port.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(configuration.getHostName(), configuration.getPort()));
    }

    static boolean isAuthRequired()
    {
        ProxyConfiguration configuration = sConfiguration;
        return configuration != null && configuration.requiresAuthentication();
    }

    static String getUserName()
    {
        ProxyConfiguration configuration = sConfiguration;
        return configuration == null ? null : configuration.getUserName();
    }

    static String getPassword()
    {
        ProxyConfiguration configuration = sConfiguration;
        return configuration == null ? null : configuration.getPassword();
    }
}
