/*
 * Listener for batch agent events. AgentNotification feeds ongoing-query results here, and
 * AAgentNotification splits each array into per-agent hooks.
 */
package com.dorratra.introscope.spec.server.beans.agentservice;

import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public interface IAgentNotification {
	void agentsAdded(ESEAgentIntrinsics[] agents) throws ConnectionException;
	void agentsRemoved(ESEAgentIntrinsics[] agents ) throws ConnectionException;
	void agentsChanged( ESEAgentIntrinsics[] agents ) throws ConnectionException;
	void initialMatchesFinished() throws ConnectionException;
	void noticeException(Exception e) throws ConnectionException;
}
