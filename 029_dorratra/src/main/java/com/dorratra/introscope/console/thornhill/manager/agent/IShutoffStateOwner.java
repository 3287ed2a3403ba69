/*
 * Describes an item whose shutoff state can be read and changed; ChangeShutoffStateAction toggles
 * it through isShutoff and setShutoffState.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.spec.metric.AgentNotFoundException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentShutoffException;
import com.dorratra.ui.action.IExtendedAction;

/**
 * Interface for objects that have a shutoff state, and can change that state. 
 */
public interface IShutoffStateOwner extends IThornhillItem {
	
	public boolean isShutoffSupported();
	
	public boolean isShutoff();
	
	public boolean isAncestorShutoff();
	
	public boolean hasDataAvailable();
	
	public boolean isKnownToCurrentAgent();
	
	public boolean isShutoffContainer();
	
	/**
	 * Fails for a missing agent, metric path or metric, a shutoff change that cannot be saved, an
	 * unavailable server, or a permission error; ChangeShutoffStateAction maps each to its own
	 * message key.
	 */
	public void setShutoffState(boolean newShutoffState)
		throws AgentShutoffException, AgentNotFoundException, MetricPathNotFoundException, MetricNotFoundException, ServerNotAvailableException, ESEPermissionException;
	
	public IExtendedAction getChangeShutoffStateAction();
}
