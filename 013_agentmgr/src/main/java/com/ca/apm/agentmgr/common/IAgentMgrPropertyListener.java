package com.ca.apm.agentmgr.common;

import com.ca.apm.agentmgr.core.result.PropertyAgentMgrResult;

/**
 * 
 * This is the interface for the main listener this is used to attach listeners on creation of the server
 *
 */

public interface IAgentMgrPropertyListener {
	
	/**
	 * Delivers the result to callbacks registered under regKey; an unknown key does nothing.
	 */
	public void notify(final String regKey, PropertyAgentMgrResult result); 
}
