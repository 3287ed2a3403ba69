/*
 * Coordinates probe agent connections and per-node probe counts across the Hazelcast cluster
 * through the two DAOs. Connecting a probe publishes its connection record and raises this node's
 * count. Disconnecting removes the record and lowers the count. Both then broadcast a task to
 * every member to clear node-stats local caches. Count changes are read-modify-write on the
 * cluster map, serialised within this JVM by locking metricsKey. Terminating a probe held
 * elsewhere finds the owning member from the connection record and runs a termination task there,
 * blocking for the result.
 */
package com.dorratra.introscope.agent.grizzly.imdg.hazelcast.service;

import com.hazelcast.cluster.Member;
import com.dorratra.introscope.agent.grizzly.collector.CollectorAgentData;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.connections.GrizzlyCommandConnection;
import com.dorratra.introscope.agent.grizzly.imdg.ClusterProbeAgentService;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeKey;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeStatsData;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.ProbeConnectionData;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.ProbeConnectionKey;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.HazelcastServerInstance;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.dao.ClusterAgentNodeStatsDao;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.dao.ClusterWideProbeConnectionsDao;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task.AgentNodeStatsCacheClearTask;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task.ProbeAgentConnectionTerminationResult;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task.ProbeAgentConnectionTerminationTask;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class HazelcastClusterProbeAgentService implements ClusterProbeAgentService {

    private ClusterAgentNodeStatsDao nodeStatsDao;
    private ClusterWideProbeConnectionsDao probeConnectionsDao;
    /**
     * Set once from CollectorAgentData and used as the monitor for every count update; only
     * threads in this JVM are serialised by it, not other members.
     */
    private final AgentNodeKey metricsKey;

    public HazelcastClusterProbeAgentService(
            ClusterAgentNodeStatsDao agentNodeStatsDao,
            ClusterWideProbeConnectionsDao probeConnectionsDao
            ) {
        this.nodeStatsDao = agentNodeStatsDao;
        this.probeConnectionsDao = probeConnectionsDao;
        this.metricsKey = CollectorAgentData.getInstance().getAgentNodeKey();
    }

    public AgentNodeKey getMetricsKey() {
        return metricsKey;
    }

    @Override
    public void terminateProbeAgentConnectionRemotely(GrizzlyCommandConnection commandConnection) {
        String instanceId = commandConnection.getInstanceId();
        long startTime = System.currentTimeMillis();
        // This node's key is handed to the remote task as the requester's key.
        String localNodeKey = HazelcastServerInstance.getInstance().getNodeMemberKey().getKey();

        ProbeConnectionKey connectionKey = new ProbeConnectionKey(commandConnection.getInstanceId());
        // Reads the cluster map through the DAO, not its local cache, so a record published by any
        // member is found.
        ProbeConnectionData connectionData = getProbeConnectionsDao().get(connectionKey);
        if(connectionData == null) {
            ConnectionHolder.getInstance().logWarn("%%%% Terminate Service : TerminateProbeAgentConnectionTask - Unable to get connection data for probe " + instanceId);
            return;
        }
        // The record's node key names the member that published the connection; if that member is
        // no longer registered, no task is sent.
        Member member = HazelcastServerInstance.getInstance().getMember(connectionData.getNodeKey());
        if(member == null) {
            ConnectionHolder.getInstance().logWarn("%%%% Terminate Service : TerminateProbeAgentConnectionTask - Unable to get member node for probe " + instanceId);
            return;
        }

        // Built only for the log line; the task is addressed by the Member object itself.
        String nodeKey = member.getAddress().getHost() + ":" + member.getAddress().getPort();
        ConnectionHolder.getInstance().logInfo("%%%% Terminate Service : TerminateProbeAgentConnectionTask - Identified Connection on " + nodeKey + " for probe " + instanceId);

        Future<ProbeAgentConnectionTerminationResult> resultFuture = HazelcastServerInstance.getInstance()
                .getExecutorService()
                .submitToMember(new ProbeAgentConnectionTerminationTask(connectionKey, localNodeKey), member);

        try {
            // Blocks the caller with no timeout until the remote member answers; an interruption
            // or a task failure only produces a trace line.
            ProbeAgentConnectionTerminationResult taskResult = resultFuture.get();
            ConnectionHolder.getInstance().logDebug("%%%% Terminate Service : TerminateProbeAgentConnectionTask - " + taskResult);
        } catch (InterruptedException ex) {
            ConnectionHolder.getInstance().logTrace("HazelcastClusterProbeAgentService - Interrupted Error : " + ex.getMessage());
        } catch (ExecutionException ex) {
            ConnectionHolder.getInstance().logTrace("HazelcastClusterProbeAgentService - Execution Error : " + ex.getMessage());
        }

        // The elapsed time includes the remote round trip and is logged even when the task failed.
        long endTime = System.currentTimeMillis();
        ConnectionHolder.getInstance().logInfo("%%%% Terminate Service : terminateProbeAgentConnectionRemotely - Time Taken " + (endTime - startTime));
    }

    @Override
    public void reportNewProbeAgentConnectionAndMetric(GrizzlyCommandConnection commandConnection) {
        reportNewProbeAgentConnection(commandConnection);
        reportProbeCountMetric();
        // runAsync uses the common ForkJoinPool, so the caller does not wait for the broadcast; a
        // null instance id marks a new connection.
        CompletableFuture.runAsync(() -> clearAgentNodeStatsLocalCache(null));
    }

    @Override
    public void removeProbeAgentConnectionAndMetric(GrizzlyCommandConnection commandConnection) {
        removeProbeAgentConnection(commandConnection);
        decrementProbeCountMetric();
        // Same broadcast as on connect, but carrying the departing probe's instance id.
        CompletableFuture.runAsync(() -> clearAgentNodeStatsLocalCache(commandConnection.getInstanceId()));
    }

    public void reportNewProbeAgentConnection(GrizzlyCommandConnection commandConnection) {
        ProbeConnectionKey connectionKey = new ProbeConnectionKey(commandConnection.getInstanceId());
        ProbeConnectionData connectionData = new ProbeConnectionData();
        connectionData.setProbe(commandConnection.getProbe());
        connectionData.setProgram(commandConnection.getProgram());
        connectionData.setInstanceId(commandConnection.getInstanceId());
        connectionData.setProbeHost(commandConnection.getHost());
        connectionData.setAgentKey(CollectorAgentData.getInstance().getAgentKey());
        // This node key is what terminateProbeAgentConnectionRemotely later uses to find the
        // member that owns the connection.
        connectionData.setNodeKey(HazelcastServerInstance.getInstance().getNodeKey());
        // The cluster write is not awaited, though the DAO's local cache holds the record at once.
        getProbeConnectionsDao().putAsync(connectionKey, connectionData);
    }

    @Override
    public void reportProbeCountMetric() {
        AgentNodeKey nodeMemberKey = HazelcastServerInstance.getInstance().getNodeMemberKey();
        // Holding the lock across get and put stops concurrent connects on this JVM from
        // overwriting each other's counts.
        synchronized (metricsKey) {
            AgentNodeStatsData agentNodeStatsData = getNodeStatsDao().get(nodeMemberKey);
            // A first report stores a new record with count 0, and each later report increments
            // it, so three reports give 0, 1, 2; a record set to -1 by clusterNodeDown becomes 0
            // on the next report.
            if (agentNodeStatsData == null) {
                agentNodeStatsData = new AgentNodeStatsData();
                agentNodeStatsData.setProbesCount(0);
                agentNodeStatsData.setAgentName(CollectorAgentData.getInstance().getAgentName());
                agentNodeStatsData.setProcessName(CollectorAgentData.getInstance().getProcessName());
                agentNodeStatsData.setHostName(CollectorAgentData.getInstance().getAgentHostName());
                agentNodeStatsData.setAgentKey(CollectorAgentData.getInstance().getAgentKey());
                agentNodeStatsData.setNodeKey(HazelcastServerInstance.getInstance().getNodeKey());
            } else {
                agentNodeStatsData.incrementProbesCount();
            }
            // A synchronous put inside the lock, so the next reader in this JVM sees the new
            // count; the DAO also refreshes its local cache.
            getNodeStatsDao().put(nodeMemberKey, agentNodeStatsData);
            ConnectionHolder.getInstance().logDebug("%%%% reportProbeAgentMetric Service : Agent : " + agentNodeStatsData.getAgentKey() + ", Node Key: " + nodeMemberKey + ", Probe Count: " + agentNodeStatsData.getProbesCount());
        }
    }

    public void removeProbeAgentConnection(GrizzlyCommandConnection commandConnection) {
        ProbeConnectionKey connectionKey = new ProbeConnectionKey(commandConnection.getInstanceId());
        getProbeConnectionsDao().remove(connectionKey);
    }

    public void decrementProbeCountMetric() {
        AgentNodeKey metricKey = HazelcastServerInstance.getInstance().getNodeMemberKey();
        synchronized (metricsKey) {
            AgentNodeStatsData agentNodeStatsData = getNodeStatsDao().get(metricKey);
            // With no record there is nothing to decrement, and none is created.
            if (agentNodeStatsData != null) {
                agentNodeStatsData.decrementProbesCount();
                getNodeStatsDao().put(metricKey, agentNodeStatsData);
            }
        }
    }

    @Override
    public void removeProbeAgentMetricKey(AgentNodeKey metricKey) {
        synchronized (metricsKey) {
            AgentNodeStatsData agentNodeStatsData = getNodeStatsDao().get(metricKey);
            if (agentNodeStatsData != null) {
                // Only a record marked down (count below zero, as clusterNodeDown sets -1) is
                // removed; records with zero or more probes stay, and the DAO removes from the
                // cluster map only.
                if(agentNodeStatsData.getProbesCount() < 0) {
                    agentNodeStatsData = getNodeStatsDao().remove(metricKey);
                }
            }
        }
    }

    @Override
    public void clusterNodeDown(AgentNodeKey metricKey) {
        synchronized (metricsKey) {
            AgentNodeStatsData agentNodeStatsData = getNodeStatsDao().get(metricKey);
            if (agentNodeStatsData != null) {
                // Marking the node down with -1 is what makes its record eligible for
                // removeProbeAgentMetricKey.
                agentNodeStatsData.setProbesCount(-1);
                getNodeStatsDao().put(metricKey, agentNodeStatsData);
            }
        }
    }

    public void clearAgentNodeStatsLocalCache(String instanceId) {
        // executeOnAllMembers runs the task on every member, this one included, passing this
        // node's key and the instance id, which is null after a new connection.
        HazelcastServerInstance
                .getInstance()
                .getExecutorService()
                .executeOnAllMembers(new AgentNodeStatsCacheClearTask(HazelcastServerInstance.getInstance().getNodeMemberKey(), instanceId));
    }

    public ClusterAgentNodeStatsDao getNodeStatsDao() {
        return nodeStatsDao;
    }

    public ClusterWideProbeConnectionsDao getProbeConnectionsDao() {
        return probeConnectionsDao;
    }
}
