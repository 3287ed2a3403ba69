package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;

/**
 * A place for methods that just cast input events.
 */
public class AgentManagerEventAdapter 
	extends GizmoManagerEventAdapter 
{
	
	/**
	 * Throws ClassCastException if the event is not a ThornhillAgentEvent; null passes through.
	 */
	public ThornhillAgentEvent castThornhillEventToThornhillAgentEvent(ThornhillEvent event) {
		return (ThornhillAgentEvent) event;
	}
}
