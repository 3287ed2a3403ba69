package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * The service through which the server reaches the agent synchronously. Its service info is
 * handed to the server when the agent bridge is created; the channel is closed when the
 * connection goes.
 */
public class SyncAgentControlChannel extends MessageService<IMessageService> implements IMessageService
{
	private final IsengardServerConnectionManager fConnectionManager;

	public SyncAgentControlChannel(IsengardServerConnectionManager connectionManager, PostOffice po) throws InvalidIsengardInterface
	{
		super(po);
		fConnectionManager = connectionManager;
		initialize(IMessageService.class, this);
	}

	IsengardServerConnectionManager getConnectionManager()
	{
		return fConnectionManager;
	}
}
