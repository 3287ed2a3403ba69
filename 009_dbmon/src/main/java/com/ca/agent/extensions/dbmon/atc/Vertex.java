package com.ca.agent.extensions.dbmon.atc;

import java.util.Map;

/**
 * A node of the app map graph: its id and its attributes (name, type, host, layer ...).
 */
public class Vertex {

    private String id;
    private Map<String, Object> attributes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }
}
