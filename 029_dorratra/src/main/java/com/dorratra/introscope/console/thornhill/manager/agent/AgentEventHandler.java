/*
 * Construct event handler that also has the agent listener type; it passes its listener to the
 * superclass.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventHandler;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;

public class AgentEventHandler extends ConstructEventHandler
	implements IThornhillAgentEventListener {
	
	public AgentEventHandler(IConstructEventListener listener) {
		super(listener);
	}
}
