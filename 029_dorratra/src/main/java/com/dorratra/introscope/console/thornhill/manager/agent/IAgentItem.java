/*
 * Lets an item report the ThornhillAgent that owns it.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

public interface IAgentItem {
	public ThornhillAgent getOwningThornhillAgent();
}
