package com.dorratra.introscope.spec.server.beans.event;

import com.dorratra.introscope.spec.metric.AgentName;

/**
 * The summary of an event that an event query lists; the full event is asked for by its ID.
 */
public interface IEventDataHeader
{
	public String getEventID();
	public AgentName getAgent();
	public String getDescription();
	public String getEventType();
	public long getStartTime();
	public long getDuration();
}
