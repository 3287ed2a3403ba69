package com.dorratra.introscope.agent.server.property;

/**
 * A server URL property (such as agentManager.url.1) and the parts it is made of: host, port and
 * the socket factory of its scheme, which the derived properties report under their own keys.
 */
public interface ServerUrlCompositeProperty {

    String getPropertyName();

    /**
     * @return true if the URL parsed into usable parts
     */
    boolean hasValue();

    /**
     * @return the URL as configured
     */
    String getValue();

    String getHost();

    String getPort();

    /**
     * @return the class name of the socket factory of the URL's scheme
     */
    String getSocketFactory();
}
