/*
 * Lets a set of transaction traces be handled as one IEventData. It holds an agent name, a root
 * data node and a total duration given at construction, and answers event queries from them with a
 * fixed SUMMARY type, no correlation keys and the root node's start time.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.event.IEventData;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;

import java.util.Collections;
import java.util.Set;

/**
 * A wrapper for the aggregate EventData objects used to represent a set of
 * transaction traces.
 */
public class AggregateEventData implements IEventData 
{
	
	private final IEventDataNode fRootNode;
	private AgentName fAgentName;
	private long fDuration;
	
	/**
	 * The node must be non-null, because getStartTime reads from it; the agent name and duration
	 * are stored as given.
	 */
	public AggregateEventData( AgentName name, IEventDataNode node, long duration )
	{
		fAgentName = name;
		fRootNode = node;
		fDuration = duration;
	}
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.beans.event.IEventData#getAgent()
	 */
	public AgentName getAgent() 
	{
		return fAgentName;
	}

	public AgentName getRepresentedAgent() 
	{
		return fAgentName;
	}
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.beans.event.IEventData#getRootDataNode()
	 */
	public IEventDataNode getRootDataNode() 
	{
		return fRootNode;
	}

	public String getDescription() 
	{
		return Messages.getString("AggregateEventData.Description");
	}
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.beans.event.IEventData#getEventType()
	 */
	public String getEventType() 
	{
		return "SUMMARY";
	}

	public Set getCorrelationKeys() 
	{
		// This is a shared immutable empty set, so callers cannot add keys through it.
		return Collections.EMPTY_SET;
	}

	public long getStartTime() 
	{
		return fRootNode.getStartTime();
	}

	public long getDuration() 
	{
		
		return fDuration;
	}		
}
