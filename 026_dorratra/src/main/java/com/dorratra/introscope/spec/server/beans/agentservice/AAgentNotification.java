/*
 * Base IAgentNotification whose batch callbacks call a per-agent hook once for each array element.
 * All hooks, initialMatchesFinished and noticeException do nothing, so a subclass overrides only
 * what it needs.
 */
package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;

public abstract class AAgentNotification implements IAgentNotification  {
	
	public void agentAdded( ESEAgentIntrinsics agent )
	{
	}
	
	public void agentRemoved( ESEAgentIntrinsics agent )
	{
	}

	public void agentChanged( ESEAgentIntrinsics agent )
	{
	}

	/**
	 * Elements are handled in array order. An empty array makes no calls, and a null array throws
	 * NullPointerException from the loop.
	 */
	public void agentsAdded(ESEAgentIntrinsics[] agents) {
	    for (ESEAgentIntrinsics agent : agents)
	    {
	       this.agentAdded(agent);
		}
		
	}

	public void agentsRemoved(ESEAgentIntrinsics[] agents) {
		for(ESEAgentIntrinsics agent :agents)
		{
		 this.agentRemoved(agent);
		}
		
	}

	public void agentsChanged(ESEAgentIntrinsics[] agents) {
		for(ESEAgentIntrinsics agent : agents)
		{
		 this.agentChanged(agent);
		}
	}

	

	public void noticeException(Exception theException) {
		
	} 
	public void initialMatchesFinished() {
	}
}
