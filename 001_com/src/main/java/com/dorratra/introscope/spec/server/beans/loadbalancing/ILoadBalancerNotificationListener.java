package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * The agent's listener, called back by the load balancer when the agent's collector list changes.
 */
public interface ILoadBalancerNotificationListener extends ICallback
{
	/**
	 * @param reconnectInfo the new list of collectors
	 */
	public void noticeLoadBalancerUpdated(AdvancedReconnectInfo reconnectInfo) throws ConnectionException;

	/**
	 * The load balancer closes the notification.
	 */
	public void closing() throws ConnectionException;
}
