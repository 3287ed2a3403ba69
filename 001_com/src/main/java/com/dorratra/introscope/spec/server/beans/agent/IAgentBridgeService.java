package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.apm.spec.server.beans.clamp.AgentMonitorEventContext;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.CompressingAgentMetricDataSet2;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The server end of one agent's reporting: the agent registers through it and sends its metric
 * data, transaction traces and state changes to it.
 */
public interface IAgentBridgeService extends IMessageService
{
	/**
	 * Registers the agent.
	 * @param hostName the agent's host
	 * @param ipAddress the agent's address
	 * @param processName the agent's process
	 * @param agentName the name the agent asks for
	 * @param clonedAgent whether the agent is a clone
	 * @param okToDisconnect whether the server may disconnect the agent
	 * @param socketType the type of the agent's socket
	 * @param transactionTraceFilterTypes the transaction trace filter types the agent supports
	 * @return the name the server gives the agent
	 */
	public String handleRegisterAgent(String hostName, String ipAddress, String processName, String agentName, boolean clonedAgent,
			boolean okToDisconnect, String socketType, int[] transactionTraceFilterTypes) throws ConnectionException;

	/**
	 * The agent is ready to send its data.
	 */
	public void handleClientReadyToSendData() throws ConnectionException;

	/**
	 * The agent leaves.
	 */
	public void handleClientDisconnect() throws ConnectionException;

	/**
	 * The agent asks for a new name.
	 */
	public void handleClientNameChanged(String hostName, String processName, String agentName, boolean clonedAgent) throws ConnectionException;

	/**
	 * @param status the new dynamic instrumentation status of the agent
	 */
	public void handleClientDynamicStatusChanged(int status) throws ConnectionException;

	/**
	 * @param context the metric clamp event of the agent
	 */
	public void handleClampChanged(AgentMonitorEventContext context) throws ConnectionException;

	/**
	 * @param bindings the metric data of a timeslice
	 */
	public void recordTimesliceBindingList(AgentMetricData[] bindings) throws ConnectionException;

	/**
	 * @param bindings the metric data of a timeslice, compressed
	 */
	public void recordTimesliceBindingList(CompressingAgentMetricDataSet2 bindings) throws ConnectionException;

	/**
	 * @param metrics the metrics the agent no longer reports
	 */
	public void handleMetricsWentAway(AgentMetric[] metrics) throws ConnectionException;

	/**
	 * @param transactions transaction traces
	 */
	public void handleTransactions(TransactionComponentData[] transactions) throws ConnectionException;

	/**
	 * @param metric the metric
	 * @param isShutoff whether the agent shut the metric off
	 */
	public void setMetricShutoffState(AgentMetric metric, boolean isShutoff) throws ConnectionException;
}
