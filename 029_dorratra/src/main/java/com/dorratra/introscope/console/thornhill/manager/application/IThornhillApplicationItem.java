/*
 * Extends the agent item contract with a relative path string, which each application item builds
 * differently.
 */
package com.dorratra.introscope.console.thornhill.manager.application;

import com.dorratra.introscope.console.thornhill.manager.agent.IAgentItem;

public interface IThornhillApplicationItem extends IAgentItem
{
    public String getRelativePath();
}
