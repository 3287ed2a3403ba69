/*
 * Contract for raising and clearing an agent-limit clamp flag for a given collector, carried as a
 * callback. Both methods can fail with ConnectionException.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancer;

import com.dorratra.introscope.spec.server.beans.clusters.ConnectedCollector;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

public interface IAgentLimitClampHitClusterNotification extends ICallback {

	public void setAgentLimitClampHitFlag(ConnectedCollector theCollector) throws ConnectionException;
	public void  resetAgentLimitClampHitFlag(ConnectedCollector theCollector) throws ConnectionException;

}
