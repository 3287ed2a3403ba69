package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.IMessagePipeData;

/**
 * The pipe through which the server controls a connected agent.
 */
public interface IAsyncAgentControlChannel extends IMessagePipeData
{
	/**
	 * The agent may send its data from now on.
	 */
	public void startSendingData() throws ConnectionException;

	/**
	 * The server acknowledges a refreshed connection.
	 */
	public void handleAckRefreshConnection() throws ConnectionException;

	/**
	 * @param name the name the server gave the agent
	 */
	public void setActualName(String name) throws ConnectionException;

	/**
	 * @param isEnabled whether the agent reports at all
	 */
	public void setReportingState(boolean isEnabled) throws ConnectionException;

	/**
	 * @param metric the metric
	 * @param isOff whether the metric is shut off
	 */
	public void setMetricShutoff(AgentMetric metric, boolean isOff) throws ConnectionException;

	/**
	 * @param filter a transaction trace filter
	 * @param add true to add the filter, false to remove it
	 */
	public void updateTTFilter(ITransactionTraceFilter filter, boolean add) throws ConnectionException;
}
