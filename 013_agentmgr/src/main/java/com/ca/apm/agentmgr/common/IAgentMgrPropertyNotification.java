/*
 * Callback contract for property results; in AAgentMgrPropertyNotification, deliverPropertyResult
 * sends result type 10 to the change handler and type 11 to the value-request handler.
 */
package com.ca.apm.agentmgr.common;

import com.ca.apm.agentmgr.core.result.PropertyAgentMgrResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Callback interface for property results.
 */
public interface IAgentMgrPropertyNotification extends IBaseAgentMgrCallback {

	public void deliverPropertyResult(PropertyAgentMgrResult result) throws ConnectionException;
	
	public void executeOnPropertyChangesResult(PropertyAgentMgrResult result) throws ConnectionException;
	
	public void executeOnGetPropertyValueResult(PropertyAgentMgrResult result) throws ConnectionException;

}
