/*
 * Selects agent items by name. The base class admits only items of the agent item type, and each
 * of those is then matched on its agent name.
 */
package com.dorratra.introscope.console.thornhill.manager.specifiers;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifier;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.workstation.properties.Messages;

import java.util.Arrays;

public class ThornhillAgentItemSpecifier extends AThornhillItemSpecifier<ThornhillAgent> 
{
	private final IAgentNameSpecifier fAgentNameSpecifier;
	
	public ThornhillAgentItemSpecifier(IAgentNameSpecifier pAgentNameSpecifier)
	{
		// The cast to ItemType makes Arrays.asList build a List<ItemType>, as the base constructor
		// requires, instead of a list of the narrower agent type.
		super(Arrays.asList((ItemType)AgentItemType.kAgentItemType));
		fAgentNameSpecifier = pAgentNameSpecifier;
	}

	@Override
	protected boolean internalMatchesItem(ThornhillAgent pItem)
	{
		return fAgentNameSpecifier.matchesAgentName(pItem.getAgentName());
	}

	@Override
	public String toString()
	{
		// The display text is a localized message with the name specifier's own text filled in.
		return Messages.getString("ThornhillAgentItemSpecifier.MatchingAgents", fAgentNameSpecifier.toString());
	}
}
