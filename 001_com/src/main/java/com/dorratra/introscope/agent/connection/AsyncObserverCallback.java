package com.dorratra.introscope.agent.connection;

import com.dorratra.util.ObserverAction;
import com.dorratra.util.task.IExecutableItem;

/**
 * Tells the connection observers of an event on the agent's execution queue, so the connection
 * thread does not wait for them.
 */
class AsyncObserverCallback implements IExecutableItem
{
	private final IsengardServerConnectionManager fConnectionManager;
	private final ObserverAction fAction;

	AsyncObserverCallback(IsengardServerConnectionManager connectionManager, ObserverAction action)
	{
		fConnectionManager = connectionManager;
		fAction = action;
	}

	public boolean IExecutableItem_shouldStillExecute()
	{
		return true;
	}

	public void IExecutableItem_executionAborted()
	{
	}

	public void IExecutableItem_execute()
	{
		fConnectionManager.syncNotifyObservers(fAction);
	}
}
