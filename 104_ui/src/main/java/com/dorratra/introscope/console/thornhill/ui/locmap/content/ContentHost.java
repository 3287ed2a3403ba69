package com.dorratra.introscope.console.thornhill.ui.locmap.content;

import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Host;

public class ContentHost extends Host
{
	public ContentHost(String hostName, boolean aged)
	{
		super(hostName, aged);
	}

	/**
	 *
	 * Removes the specified Agent from this host
	 * instance's list of Agents
	 *
	 * @param agent The Agent being removed.
	 *
	 * @return true if the Agent was removed, false otherwise.
	 */
	public boolean removeAgent(Agent agent)
	{
		// Agents are keyed by name, so any agent with the same name is removed. Returns true only
		// if an entry existed.
		if (fAgents.remove(agent.getName()) != null)
	    {
	    	return(true);
	    }

		return(false);
	}
}
