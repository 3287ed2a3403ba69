package com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task;

import java.io.Serializable;

/**
 * What a member answers to a request to end a probe's connection: its node key and whether it closed
 * a connection (false until it did).
 */
public class ProbeAgentConnectionTerminationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String nodeKey;
    private boolean result;

    public ProbeAgentConnectionTerminationResult(String nodeKey) {
        this.nodeKey = nodeKey;
    }

    public String getNodeKey() {
        return nodeKey;
    }

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "ProbeAgentConnectionTerminationResult [nodeKey=" + nodeKey + ", result=" + result + "]";
    }
}
