package com.dorratra.introscope.agent.grizzly.imdg.agent.data;

import com.dorratra.introscope.agent.grizzly.imdg.data.GridKey;

/**
 * Key of a collector node's entry in the cluster's maps: the node's key (its agent key, or the
 * member's "host:port"). Equal keys name the same node on every member.
 */
public class AgentNodeKey implements GridKey {

    private static final long serialVersionUID = 1L;

    private String key;

    public AgentNodeKey() {
        // for deserialization
    }

    public AgentNodeKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AgentNodeKey)) {
            return false;
        }
        String other = ((AgentNodeKey) o).key;
        return key == null ? other == null : key.equals(other);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return "AgentNodeKey [" + key + "]";
    }
}
