/*
 * Wraps a probe instance id as a grid key whose equals and hashCode depend only on that id. A null
 * id is allowed: two null-id keys are equal and both hash to 0. The no-argument constructor leaves
 * the id null until deserialization fills it.
 */
package com.dorratra.introscope.agent.grizzly.imdg.agent.data;

import com.dorratra.introscope.agent.grizzly.imdg.data.GridKey;

/**
 * Key of a probe's connection in the cluster's connection map: the probe instance id.
 */
public class ProbeConnectionKey implements GridKey {

    private static final long serialVersionUID = 1L;

    private String instanceId;

    public ProbeConnectionKey() {
        // for deserialization
    }

    public ProbeConnectionKey(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProbeConnectionKey)) {
            return false;
        }
        String other = ((ProbeConnectionKey) o).instanceId;
        // A null-safe comparison, so equals never throws on a key that has not been filled in.
        return instanceId == null ? other == null : instanceId.equals(other);
    }

    @Override
    public int hashCode() {
        return instanceId == null ? 0 : instanceId.hashCode();
    }

    @Override
    public String toString() {
        return "ProbeConnectionKey [" + instanceId + "]";
    }
}
