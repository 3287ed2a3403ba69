/*
 * Runs on a cluster member to drop a probe agent's connection when that connection is owned by
 * another node. call compares the given node key with the local member's key and, on a different
 * node, passes the connection key's instance id to ConnectHandler.disconnect.
 */
package com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task;

import com.dorratra.introscope.agent.grizzly.collector.ConnectHandler;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.ProbeConnectionKey;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.HazelcastServerInstance;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 *
 * Task to terminate Existing connection with given connection key and the node key
 * The task is skipped on the node whose key matches the given node key
 */
public class ProbeAgentConnectionTerminationTask implements Callable<ProbeAgentConnectionTerminationResult>, Serializable {


    private ProbeConnectionKey connectionKey;
    private String nodeKey;

    public ProbeAgentConnectionTerminationTask(ProbeConnectionKey connectionKey, String nodeKey) {
        this.connectionKey = connectionKey;
        this.nodeKey = nodeKey;
    }

    @Override
    public ProbeAgentConnectionTerminationResult call() throws Exception {
        ConnectionHolder.getInstance().logDebug("%%%% ProbeAgentConnectionTerminationTask - started");
        String localNodeKey = HazelcastServerInstance.getInstance().getNodeMemberKey().getKey();
        // The result is created with the local node key before any check, so every return path
        // tells the caller which member answered; setResult is called only when disconnect
        // actually runs.
        ProbeAgentConnectionTerminationResult result = new ProbeAgentConnectionTerminationResult(localNodeKey);
        // A null connection key or node key ends the task without disconnecting anything.
        if (connectionKey == null || nodeKey == null) {
            ConnectionHolder.getInstance().logInfo("%%%% ProbeAgentConnectionTerminationTask - Key is empty " + localNodeKey);
            return result;
        } else if (nodeKey.equals(localNodeKey)) {
            ConnectionHolder.getInstance().logDebug("%%%% ProbeAgentConnectionTerminationTask - Ignoring as its same node " + localNodeKey);
            return result;
        }
        String instanceId = connectionKey.getInstanceId();
        // A null or empty instance id also skips the disconnect, so the result carries only the
        // node key.
        if (instanceId != null && !instanceId.isEmpty()) {
            boolean disconnect = ConnectHandler.disconnect(instanceId);
            result.setResult(disconnect);
            ConnectionHolder.getInstance().logDebug("%%%% ProbeAgentConnectionTerminationTask - finished. Result : " + disconnect);
        }

        return result;
    }
}
