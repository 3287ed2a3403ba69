package com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task;

import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeKey;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeStatsData;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.ProbeConnectionData;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.ProbeConnectionKey;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.HazelcastServerInstance;

import java.io.Serializable;

/**
 *
 * This task will clear node and Probe connection cache
 * On every node other than the originating one, the originating node's stats entry is removed from the local cache.
 * If an instance id is given, the matching probe connection is removed from the local cache.
 *
 */
public class AgentNodeStatsCacheClearTask implements Runnable, Serializable {

    /**
     * Both fields travel with the task to other members, so their types must stay serializable or
     * sending the task fails.
     */
    private final AgentNodeKey orgNodeMemberKey;
    private final String instanceId;

    public AgentNodeStatsCacheClearTask(AgentNodeKey orgNodeMemberKey, String instanceId) {
        this.orgNodeMemberKey = orgNodeMemberKey;
        this.instanceId = instanceId;
    }

    @Override
    public void run() {
        AgentNodeKey nodeMemberKey = HazelcastServerInstance.getInstance().getNodeMemberKey();
        ConnectionHolder.getInstance().logInfo(" AgentNodeStatsCacheClearTask - Originated " + this.orgNodeMemberKey + ", Source " + nodeMemberKey + ", Instance ID: " + instanceId);
        // The originating member keeps its own entry. Every other member removes the entry under
        // the originator's key: on member B, with A originating, A's entry goes.
        if (!nodeMemberKey.equals(this.orgNodeMemberKey)) {
            AgentNodeStatsData agentNodeStatsData = HazelcastServerInstance.getInstance().getAgentNodeStatsDao().localCacheRemove(this.orgNodeMemberKey);
            ConnectionHolder.getInstance().logInfo(" AgentNodeStatsCacheClearTask - Removed AgentNodeKey:  " + agentNodeStatsData);
        }
        // A null instance id skips only the probe connection step. The node stats step above is
        // unaffected.
        if (this.instanceId != null) {
            ProbeConnectionData probeConnectionData = HazelcastServerInstance.getInstance().getProbeConnectionsDao().localCacheRemove(new ProbeConnectionKey(this.instanceId));
            ConnectionHolder.getInstance().logInfo(" AgentNodeStatsCacheClearTask - Removed ProbeConnectionKey:  " + probeConnectionData);
        }

    }
}
