/*
 * The server's stand-in: the load balancer administration of the server (not in this repo), of which the console's
 * active feedback window takes the notices of disallowed and denied agents. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.beans.loadbalancer.AgentDisallowNotification;
import com.dorratra.introscope.spec.server.beans.loadbalancer.IAgentDisallowNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in allows every agent ({@link LoadBalancerService}): it disallows and denies none, so the consoles' disallow
 * notifications are kept while they are open and get no notice.
 */
final class LoadBalancerAdminService {

	private final EventMonitorService fMonitor;
	private final List<CallbackConnector<IAgentDisallowNotification>> fNotifications = new CopyOnWriteArrayList<CallbackConnector<IAgentDisallowNotification>>();

	LoadBalancerAdminService(EventMonitorService monitor) {
		fMonitor = monitor;
	}

	@SuppressWarnings("unchecked")
	public void registerDisallowNotification(AgentDisallowNotification notification) throws ConnectionException {
		fNotifications.removeIf(CallbackConnector::isClosed);
		fNotifications.add(fMonitor.connect(notification, IAgentDisallowNotification.class));
	}
}
