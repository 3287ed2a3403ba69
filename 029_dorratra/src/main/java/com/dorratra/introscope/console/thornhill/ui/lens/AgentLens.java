/*
 * Holds a set of agent names together with a domain-ignoring specifier for them, and renders the
 * set as a display name or as a regex. The two constructors work in opposite directions. One
 * derives the specifier from the given names. The other resolves a given specifier into the names
 * the agent manager currently finds.
 */
package com.dorratra.introscope.console.thornhill.ui.lens;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;

public class AgentLens
{
	/**
	 * Stored as passed in or as built from the lookup; getAgents hands back this same array.
	 */
	private final AgentName [] fAgents;
	private final IAgentNameSpecifierIgnoringDomain fAgentSpecifier;
	
	public AgentLens (final AgentName [] agents)
	{
		fAgents = agents;
		// The specifier is derived from the whole array, so it describes every agent passed in.
		fAgentSpecifier = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier (agents);
	}
	public AgentLens (final IUserInterfaceServices uiServices, final IAgentNameSpecifierIgnoringDomain specifier)
	{
		// The names come from whatever the agent manager's lookup returns for the specifier; if
		// nothing matches, the array is empty and the specifier is kept for naming.
		ThornhillAgent [] agents = uiServices.getAllManagersHandle ().getAgentManager ().lookupAgent (specifier);
		fAgents = new AgentName [agents.length];
		for (int i = 0; i < agents.length; i++)
			fAgents [i] = agents [i].getAgentName ();
		fAgentSpecifier = specifier;
	}
	public AgentName [] getAgents ()
	{
		return fAgents;
	}
	public IAgentNameSpecifierIgnoringDomain getAgentSpecifier ()
	{
		return fAgentSpecifier;
	}
	public String getName ()
	{
		// With no agents the specifier text stands in; with one agent the bare name is used;
		// otherwise the names are comma-joined, so agents X and Y give "X,Y".
		if (fAgents.length == 0)
			return fAgentSpecifier.getAgentNameSpecifierURL ();
		else if (fAgents.length == 1)
			return fAgents [0].getAgentName ();
		else
		{
			StringBuffer title = new StringBuffer ();
			for (int i = 0; i < fAgents.length; i++)
			{
				if (i > 0)
					title.append (',');
				title.append (fAgents [i].getAgentName ());
			}
			return title.toString ();
		}
	}
	public String getRegex () throws InvalidRegexException
	{
		// The same three cases as getName, but each agent's name is first turned into its own
		// specifier URL.
		if (fAgents.length == 0)
			return fAgentSpecifier.getAgentNameSpecifierURL ();
		else if (fAgents.length == 1)
			return AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier (fAgents [0]).getAgentNameSpecifierURL ();
		else
		{
			StringBuilder regex = new StringBuilder ();
			
			boolean isFirst = true;
			
			for (AgentName agent: fAgents)
			{
				// isFirst puts '|' only between alternatives, never before the first.
				if (isFirst)
					isFirst = false;
				else
					regex.append ('|');
				AgentNameSpecifierIgnoringDomain spec = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier (agent);
				// Wrapping each specifier in parentheses keeps it a separate alternative, so two
				// agents with specifier texts s1 and s2 give "(s1)|(s2)".
				regex.append ('(');
				regex.append (spec.getAgentNameSpecifierURL ());
				regex.append (')');
			}
			return regex.toString ();
		}
	}
}
