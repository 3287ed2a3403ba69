package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

/**
 * Told, through the agent's execution queue, of the state of the server connection and of what
 * the server asks the agent to do.
 */
public interface IServerConnectionObserver
{
	public void serverConnected();

	public void serverDisconnected();

	/**
	 * @param cycleCount how many times the agent has tried all its servers without success
	 */
	public void serverConnectionCycleFailed(int cycleCount);

	/**
	 * @param isEnabled whether the agent reports at all
	 */
	public void agentControlSetReportingState(boolean isEnabled);

	public void agentControlStartReportingMetric(AgentMetric metric);

	public void agentControlStopReportingMetric(AgentMetric metric);

	public void agentControlAddTTFilter(ITransactionTraceFilter filter);

	public void agentControlRemoveTTFilter(ITransactionTraceFilter filter);
}
