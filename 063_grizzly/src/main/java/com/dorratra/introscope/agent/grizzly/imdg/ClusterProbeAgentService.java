package com.dorratra.introscope.agent.grizzly.imdg;

import com.dorratra.introscope.agent.grizzly.connections.GrizzlyCommandConnection;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeKey;

/**
 * Manages probe agent connections and their metrics across the cluster
 *
 */
public interface ClusterProbeAgentService {

    /**
     * Adds a new Probe Agent Connection and increments the Node Stats.
     *
     * @param grizzlyCommandConn the connection, cannot be null
     */
    void reportNewProbeAgentConnectionAndMetric(GrizzlyCommandConnection grizzlyCommandConn);

    /**
     * Removes the Probe agent connection and decrements the Node Stats.
     *
     * @param grizzlyCommandConn the connection, cannot be null
     */
    void removeProbeAgentConnectionAndMetric(GrizzlyCommandConnection grizzlyCommandConn);

    /**
     * Terminates the probe agent connection remotely
     *
     * @param grizzlyCommandConn the connection, cannot be null
     */
    void terminateProbeAgentConnectionRemotely(GrizzlyCommandConnection grizzlyCommandConn);

    /**
     * removes the agent node metric from distributed cache
     *
     * @param agentNodeKey the distributed key
     */
    void removeProbeAgentMetricKey(AgentNodeKey agentNodeKey);

    /**
     * reports the total connected probe agents metric
     */
    void reportProbeCountMetric();

    /**
     * Cleans up local and cache data associated with the specified node key.
     *
     * @param agentNodeKey the node associated
     */
    void clusterNodeDown(AgentNodeKey agentNodeKey);
}
