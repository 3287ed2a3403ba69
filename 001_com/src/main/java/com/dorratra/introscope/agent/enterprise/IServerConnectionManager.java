/*
 * Declares what the agent needs from its server connection: adding connection observers,
 * connecting and disconnecting, and sending transaction traces and timeslice metric data. It also
 * announces client name changes, with listeners for the negotiated name, and keeps named agent
 * bridges that can be removed by host. It extends the metric shutoff service, so every
 * implementation carries that role too. Bridges are added from loose fields, from those fields
 * plus a parent agent name, or from a ready entry. acceptNamedAgentBridgeVisitor hands bridge
 * entries to a visitor.
 */
package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.agent.connection.NamedAgentBridgeInfo;
import com.dorratra.introscope.agent.connection.NamedAgentBridgeVisitor;
import com.dorratra.introscope.agent.recording.IMetricShutoffService;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.INameChangeListener;

public interface IServerConnectionManager extends IMetricShutoffService {

    void addConnectionObserver(IServerConnectionObserver observer);

    void connect();

    String getActualAgentName();

    void reportTransactions(TransactionComponentData[] transactions);

    void reportTimeslice(AgentMetric[] metricNames, AgentMetricData[] metricData,
            AgentMetric[] perMetricData, int newCount);

    boolean reportClientNameChange(String fullyQualifiedClientName);

    void addNegotiatedNameChangeListener(INameChangeListener listener);

    void removeNegotiatedNameChangeListener(INameChangeListener listener);

    void addNamedAgentBridge(String host, String processName, String agentName, String agentType,
            String system);

    void addNamedAgentBridge(String host, String processName, String agentName, String agentType,
            String system, String parentAgentName);

    /**
     * Adds a bridge described by a ready entry (e.g. a remote probe's, with container and
     * application details).
     */
    void addNamedAgentBridge(NamedAgentBridgeInfo bridgeInfo);

    void removeNamedAgentBridge(String host);

    void acceptNamedAgentBridgeVisitor(NamedAgentBridgeVisitor visitor);

    void disconnect();
}
