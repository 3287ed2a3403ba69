/*
 * Routes agent manager results to one of two property handlers according to the result's type
 * code, for subclasses that implement those handlers. Only a PropertyAgentMgrResult whose type is
 * 10 or 11 reaches a handler; other results and other codes are dropped without error. Each
 * instance also carries a key fixed at construction.
 */
package com.ca.apm.agentmgr.common;

import com.ca.apm.agentmgr.core.result.AgentMgrResult;
import com.ca.apm.agentmgr.core.result.PropertyAgentMgrResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class AAgentMgrPropertyNotification
    extends ABaseAgentMgrCallback
    implements IAgentMgrPropertyNotification
{
    /**
     * Set once in the constructor and only read afterwards, through the getter.
     */
    private final String kNotificationMapKey;
    
    public AAgentMgrPropertyNotification(String notificationMapKey)
    {
        kNotificationMapKey = notificationMapKey;
    }

    public void deliverPropertyResult(PropertyAgentMgrResult pResult) throws ConnectionException
    {
        // Each type code selects one handler; any code other than these two delivers nothing.
        if (pResult.getResultType() == 10)
        {
            executeOnPropertyChangesResult(pResult);
        }
        else if (pResult.getResultType() == 11)
        {
            executeOnGetPropertyValueResult(pResult);
        }
    }

    public void deliverResult(AgentMgrResult pResult) throws ConnectionException {
        // A result of any other class is ignored rather than rejected.
        if (pResult instanceof PropertyAgentMgrResult)
        {
            PropertyAgentMgrResult propResult = (PropertyAgentMgrResult) pResult;
            deliverPropertyResult(propResult);
        }
    }
    
    /**
	 * @return the notificationMapKey
	 */
	public String getNotificationMapKey() {
		return kNotificationMapKey;
	}
	
}
