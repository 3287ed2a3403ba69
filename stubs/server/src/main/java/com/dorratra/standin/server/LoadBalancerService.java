/*
 * The server's stand-in: the load balancer of the server (not in this repo). It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancer;
import com.dorratra.introscope.spec.server.beans.loadbalancing.LoadBalancerNotificationCallback;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ReconnectInfo;

/**
 * The stand-in is the only collector: every agent stays connected to it and may send its data, so no agent is sent
 * elsewhere and the list of other collectors is empty.
 */
final class LoadBalancerService implements ILoadBalancer {

	/**
	 * @return null: the agent stays
	 */
	public ReconnectInfo getCollectorToReconnectTo(String hostName, String processName, String agentName, int metricCount,
			String socketType) {
		return null;
	}

	public AdvancedReconnectInfo getCollectorReconnectList(String hostName, String ipAddress, String processName,
			String agentName, int metricCount, String socketType, boolean hasFallbacks) {
		return new AdvancedReconnectInfo(ReconnectInfo.kEmptyReconnectInfoArray, false, true, true, System.currentTimeMillis());
	}

	/**
	 * The stand-in's list of collectors never changes, so the agent's listener is never called.
	 */
	public void registerLoadBalancerNotification(LoadBalancerNotificationCallback callback, String qualifiedAgentName) {
	}
}
