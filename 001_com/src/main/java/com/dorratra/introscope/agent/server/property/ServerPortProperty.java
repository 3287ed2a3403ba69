/*
 * Exposes the port of a server URL composite as a derived property under its own key, read from
 * the composite on each call. With ServerUrlProperty as the composite, this is null when the URL
 * had no port.
 */
package com.dorratra.introscope.agent.server.property;

import com.dorratra.util.properties.DerivedProperty;

public class ServerPortProperty implements DerivedProperty {

    private ServerUrlCompositeProperty serverUrl;
    private String propKey;

    public ServerPortProperty(final String key, final ServerUrlCompositeProperty urlProperty) {
        this.serverUrl = urlProperty;
        this.propKey = key;
    }

    public String getValue() {
        return serverUrl.getPort();
    }

    public String getParentPropertyName() {
        return serverUrl.getPropertyName();
    }

    public String getPropertyName() {
        return propKey;
    }

}
