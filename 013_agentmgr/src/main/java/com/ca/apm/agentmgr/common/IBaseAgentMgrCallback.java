package com.ca.apm.agentmgr.common;

import com.ca.apm.agentmgr.core.result.AgentMgrResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * Base interface for callback interfaces supporting types.
 */
public interface IBaseAgentMgrCallback extends ICallback {
	
	/**
	 * This method is called with the results
	 * @param result the results
	 */
	public void deliverResult(AgentMgrResult result) throws ConnectionException;
}
