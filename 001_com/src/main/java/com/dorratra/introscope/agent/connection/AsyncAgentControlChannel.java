package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.beans.agent.IAsyncAgentControlChannel;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * The pipe through which the server controls the agent: it starts the sending of data, tells the
 * agent the name it was given, turns reporting and single metrics on and off and adds or removes
 * transaction trace filters. Each call is handed to the connection manager.
 */
public class AsyncAgentControlChannel extends AAsyncMessagePipeEndpoint<IAsyncAgentControlChannel> implements IAsyncAgentControlChannel
{
	private final IsengardServerConnectionManager fConnectionManager;

	public AsyncAgentControlChannel(IsengardServerConnectionManager connectionManager, PostOffice po) throws InvalidIsengardInterface
	{
		super(po, IAsyncAgentControlChannel.class);
		fConnectionManager = connectionManager;
	}

	public void startSendingData()
	{
		fConnectionManager.setStartSendingData(true);
	}

	public void handleAckRefreshConnection()
	{
		fConnectionManager.getFeedbackChannel().debug("The server acknowledged the refreshed connection");
	}

	public void setActualName(String name)
	{
		fConnectionManager.handleReceiveActualAgentName(name);
	}

	public void setReportingState(boolean isEnabled)
	{
		fConnectionManager.tellObserversAboutEnablingChange(isEnabled);
	}

	public void setMetricShutoff(AgentMetric metric, boolean isOff)
	{
		fConnectionManager.tellObserversAboutMetricShutoff(metric, isOff);
	}

	public void updateTTFilter(ITransactionTraceFilter filter, boolean add)
	{
		fConnectionManager.tellObserversToUpdateTTFilter(filter, add);
	}
}
