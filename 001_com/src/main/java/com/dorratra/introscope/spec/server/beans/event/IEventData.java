package com.dorratra.introscope.spec.server.beans.event;

import com.dorratra.introscope.spec.metric.AgentName;

import java.util.Set;

/**
 * An event that an agent reported (such as a transaction trace or an error snapshot), with its
 * tree of data nodes.
 */
public interface IEventData
{
	public AgentName getAgent();
	public AgentName getRepresentedAgent();
	public IEventDataNode getRootDataNode();
	public String getDescription();
	public String getEventType();
	public Set getCorrelationKeys();
	public long getStartTime();
	public long getDuration();
}
