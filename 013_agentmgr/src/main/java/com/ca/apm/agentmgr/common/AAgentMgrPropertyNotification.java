package com.ca.apm.agentmgr.common;

import com.ca.apm.agentmgr.core.result.AgentMgrResult;
import com.ca.apm.agentmgr.core.result.PropertyAgentMgrResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * This is the base that is used within the AAgentMgrCallback 
 */
public abstract class AAgentMgrPropertyNotification extends ABaseAgentMgrCallback 
	implements IAgentMgrPropertyNotification {

	private final String kNotificationMapKey;
	
	/**
	 * The key is stored as given; null is not rejected.
	 */
	public AAgentMgrPropertyNotification(String  mapKey) {
		kNotificationMapKey = mapKey;
	}
	
	// result type 10: property change, 11: property value request
	@Override
	public void deliverPropertyResult(PropertyAgentMgrResult result)
			throws ConnectionException {
		// Result types other than 10 and 11 are ignored without notice.
		if (result.getResultType() == 10) {
			executeOnPropertyChangesResult(result);
		} else if (result.getResultType() == 11) {
			executeOnGetPropertyValueResult(result);
		}
	}

	@Override
	public void deliverResult(AgentMgrResult result) throws ConnectionException {
		// Results that are not PropertyAgentMgrResult are dropped.
		if (result instanceof PropertyAgentMgrResult) {
			deliverPropertyResult((PropertyAgentMgrResult) result);
		}
	}
	
	// Returns the map key given at construction
	public String getNotificationMapKey() {
		return kNotificationMapKey;
	}
}
