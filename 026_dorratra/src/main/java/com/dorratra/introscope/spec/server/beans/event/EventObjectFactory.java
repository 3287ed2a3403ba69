package com.dorratra.introscope.spec.server.beans.event;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for creating all the pieces of the event and error objects.
 *
 */
public class EventObjectFactory
{
	/**
	 * Ensures that this class cannot be instantiated.
	 */
	private EventObjectFactory()
	{
		// nothing to do
	}
	
	/**
	 * Creates an event data node corresponding to a method invocation.
	 * 
	 * @param methodName the name of the method whose invocation this node corresponds to
	 * @param startPeriodTimeMills the time in milliseconds since January 1, 1970 (GMT) that this method invocation began
	 * @param durationMillis the duration in milliseconds of this invocation
	 * @param properties a mapping from property keys to values as parameters for the method data
	 * @param childArray an array of children nodes corresponding to other method invocations within this invocation
	 * (may be <code>null</code>); not used by the created node
	 * 
	 * @return an IEventDataNode corresponding to the specified parameters
	 */
	public static IEventDataNode createEventDataNode(String methodName, 
		long startPeriodTimeMills, 
		long durationMillis,
		Map properties,
		IEventDataNode [] childArray)
	{
		return new TransactionComponentData(methodName, startPeriodTimeMills, durationMillis, properties);

	}

	/**
	 * Creates an event data.
	 * 
	 * @param agentName
	 *            the agent name
	 * @param eventType
	 *            the event type
	 * @param description
	 *            the description
	 * @param timestamp
	 *            the time in milliseconds
	 * 
	 * @param parameters
	 *            mapping from <code>String</code> to <code>String</code> for
	 *            the event parameters
	 * 
	 * @return the created event
	 */
	public static IEventData createEventData(AgentName agentName, String eventType, String description,
			long timestamp, Map parameters)
	{
		// A new map is built, so the caller's map is never modified. This also lets the overload
		// below pass the immutable Collections.EMPTY_MAP.
		Map txParameters = new HashMap();
		// "Trace Type" goes in first, so a "Trace Type" key in parameters replaces eventType.
		txParameters.put("Trace Type", eventType);
		// HashMap.putAll throws NullPointerException when parameters is null.
		txParameters.putAll(parameters);
		// The event becomes a trace with one component. That component is named by the
		// description, starts at timestamp and has zero duration.
		return new TransactionTraceData(agentName, new TransactionComponentData(description, timestamp, 0L, txParameters));
	}

	/**
	 * Creates an event data without parameters.
	 * 
	 * @param agentName the agent name
	 * @param eventType the event type
	 * @param description the description
	 * @param timestamp the time in milliseconds
	 * 
	 * @return the created event
	 */
	public static IEventData createEventData(AgentName agentName, String eventType, String description,
			long timestamp)
	{
		// With the empty map, "Trace Type" is the only parameter the event carries.
		return createEventData(agentName, eventType, description, timestamp, Collections.EMPTY_MAP);
	}

}
