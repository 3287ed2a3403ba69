/*
 * The server's stand-in: the service of the server (not in this repo) that tells the console its health (the icon
 * of the active feedback button). It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.apm.em.monitor.isengard.ISystemHealthStatusMonitorService;
import com.dorratra.apm.em.monitor.isengard.notification.AsyncNotificationCallback;
import com.dorratra.apm.em.monitor.isengard.notification.ISystemHealthStatusMonitorNotificationCallbackHandler;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * A subscription is sent the stand-in's health ({@link EventMonitorService}: healthy while no clamp is active), then
 * each change of it, until it is closed.
 */
final class SystemHealthService implements ISystemHealthStatusMonitorService {

	private final SessionManagerService fSessions;
	private final EventMonitorService fMonitor;

	SystemHealthService(SessionManagerService sessions, EventMonitorService monitor) {
		fSessions = sessions;
		fMonitor = monitor;
	}

	public void subscribeToHealthStatus(SessionToken sessionToken,
			AsyncNotificationCallback<ISystemHealthStatusMonitorNotificationCallbackHandler> callback) throws ConnectionException, IllegalSessionException {
		fSessions.getSession(sessionToken);
		fMonitor.followHealth(callback, ISystemHealthStatusMonitorNotificationCallbackHandler.class,
				(handler, server, first) -> handler.handleHealthStatus(server.getSystemHealth()));
	}
}
