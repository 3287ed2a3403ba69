/*
 * The server's stand-in: the server's end (not in this repo) of one agent's reporting. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.apm.spec.server.beans.clamp.AgentMonitorEventContext;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.CompressingAgentMetricDataSet2;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.beans.agent.IAsyncAgentControlChannel;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;

/**
 * One agent bridge: the agent registers through it and sends its timeslices, transaction traces and state changes,
 * which go to the store. The agent keeps the name it asks for.
 */
final class AgentBridgeService implements IAgentBridgeService {

	private final AgentDataStore fStore;
	private final PostOfficeSpecifier fAgentPostOffice;
	private final IAsyncAgentControlChannel fControl;
	private volatile AgentDataStore.AgentRecord fAgent;

	/**
	 * @param control the agent's control channel, or null
	 */
	AgentBridgeService(AgentDataStore store, PostOfficeSpecifier agentPostOffice, IAsyncAgentControlChannel control) {
		fStore = store;
		fAgentPostOffice = agentPostOffice;
		fControl = control;
	}

	public String handleRegisterAgent(String hostName, String ipAddress, String processName, String agentName,
			boolean clonedAgent, boolean okToDisconnect, String socketType, int[] transactionTraceFilterTypes) {
		fAgent = fStore.agentConnected(fAgentPostOffice, AgentDataStore.getFullAgentName(hostName, processName, agentName),
				ipAddress, socketType);
		if (fControl != null) {
			fStore.setControlChannel(fAgent, fControl);
		}
		fStore.setTransactionTraceFilterTypes(fAgent, transactionTraceFilterTypes);
		return agentName;
	}

	public void handleClientReadyToSendData() {
		fStore.note(fAgent, "ready to send data");
	}

	public void handleClientDisconnect() {
		fStore.agentDisconnected(fAgent);
	}

	public void handleClientNameChanged(String hostName, String processName, String agentName, boolean clonedAgent) {
		fStore.agentRenamed(fAgent, AgentDataStore.getFullAgentName(hostName, processName, agentName));
	}

	public void handleClientDynamicStatusChanged(int status) {
		fStore.setDynamicInstrumentationStatus(fAgent, status);
	}

	public void handleClampChanged(AgentMonitorEventContext context) {
		fStore.note(fAgent, "metric clamp " + context);
	}

	public void recordTimesliceBindingList(AgentMetricData[] bindings) {
		fStore.recordTimeslice(fAgent, bindings);
	}

	public void recordTimesliceBindingList(CompressingAgentMetricDataSet2 bindings) {
		fStore.recordTimeslice(fAgent, bindings.getAgentMetricData());
	}

	public void handleMetricsWentAway(AgentMetric[] metrics) {
		fStore.metricsWentAway(fAgent, metrics);
	}

	public void handleTransactions(TransactionComponentData[] transactions) {
		fStore.recordTransactions(fAgent, transactions);
	}

	public void setMetricShutoffState(AgentMetric metric, boolean isShutoff) {
		fStore.note(fAgent, "metric " + metric.getAttributeURL() + (isShutoff ? " shut off" : " turned on"));
	}
}
