package com.dorratra.introscope.agent.event;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.Iterator;
import java.util.Map;

/**
 * Builds an agent event (an error snapshot, for example) as a transaction component and queues it
 * on the running agent, which sends it to the server with the transaction events.
 */
public final class AgentEventFactory
{
	private AgentEventFactory ()
	{
	}

	/**
	 * Queues an event of the given type.
	 * @param resource the event's resource (its name under the agent)
	 * @param eventType the event's trace type, e.g. "ErrorSnapshot"
	 * @param timestamp the event's time in milliseconds
	 * @param parameters the event's parameters (names to values)
	 * @throws AgentNotAvailableException when no agent runs in this JVM
	 */
	public static void insertEvent (String resource, String eventType, long timestamp, Map parameters)
		throws AgentNotAvailableException
	{
		TransactionComponentData event = TransactionComponentData.createMilliSecTransactionComponentData(resource, timestamp, 0L);
		event.setParameterValue("Trace Type", eventType);
		if (parameters != null)
		{
			for (Iterator i = parameters.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry entry = (Map.Entry) i.next();
				event.setParameterValue(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
		}
		AgentShim.getAgent().IAgent_queueEvent(event);
	}
}
