package com.dorratra.introscope.console.thornhill.ui.locmap.content;

import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent;
import com.dorratra.introscope.spec.metric.AgentName;

/**
 * An agent listed in the location map's content panel; selecting it starts the query of its
 * frontends.
 */
public class ContentAgent extends Agent
{
	public ContentAgent(AgentName agentName, boolean aged)
	{
		super(agentName, aged);
	}
}
