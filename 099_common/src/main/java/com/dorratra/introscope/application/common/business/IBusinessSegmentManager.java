package com.dorratra.introscope.application.common.business;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Message service reporting which agent owns a business segment. Both calls can throw
 * ConnectionException, so callers must handle a lost connection.
 */
public interface IBusinessSegmentManager extends IMessageService {
    
    /**
     * Returns the agent that owns the business segment.
     * @return The agent name.
     * @throws ConnectionException
     */
    public AgentName getOwningAgent() throws ConnectionException;
    
    /**
     * Returns the intrinsics of the agent that owns this business segment.
     * @return The intrinsics of the agent
     * @throws ConnectionException
     */
    public ESEAgentIntrinsics getOwningAgentIntrinsics() throws ConnectionException;

}
