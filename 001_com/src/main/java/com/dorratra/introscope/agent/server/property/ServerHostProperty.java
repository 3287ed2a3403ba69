/*
 * Exposes the host of a server URL composite as its own derived property under a separate key.
 * Each getValue call reads the host from the composite, and the composite is named as the parent.
 */
package com.dorratra.introscope.agent.server.property;

import com.dorratra.util.properties.DerivedProperty;

public class ServerHostProperty implements DerivedProperty {

    private ServerUrlCompositeProperty serverUrl;
    private String propKey;

    public ServerHostProperty(final String key, final ServerUrlCompositeProperty urlProperty) {
        this.serverUrl = urlProperty;
        this.propKey = key;
    }

    public String getValue() {
        return serverUrl.getHost();
    }

    public String getParentPropertyName() {
        return serverUrl.getPropertyName();
    }

    public String getPropertyName() {
        return propKey;
    }

}
