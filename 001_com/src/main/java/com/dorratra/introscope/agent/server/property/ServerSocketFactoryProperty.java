/*
 * Exposes the socket factory class name chosen for a server URL composite as a derived property
 * under its own key. It is read from the composite on each getValue call, and the composite is
 * named as the parent.
 */
package com.dorratra.introscope.agent.server.property;

import com.dorratra.util.properties.DerivedProperty;

public class ServerSocketFactoryProperty implements DerivedProperty {

    private ServerUrlCompositeProperty serverUrl;
    private String propKey;

    public ServerSocketFactoryProperty(final String key, final ServerUrlCompositeProperty urlProperty) {
        this.serverUrl = urlProperty;
        this.propKey = key;
    }

    public String getValue() {
        return serverUrl.getSocketFactory();
    }

    public String getParentPropertyName() {
        return serverUrl.getPropertyName();
    }

    public String getPropertyName() {
        return propKey;
    }

}
