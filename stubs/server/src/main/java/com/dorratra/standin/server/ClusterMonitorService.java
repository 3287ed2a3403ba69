/*
 * The server's stand-in: the service of the server (not in this repo) that tells the console's active feedback
 * window the make-up of its cluster (the status map). It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.apm.em.monitor.isengard.IClusterMonitorService;
import com.dorratra.apm.em.monitor.isengard.notification.AsyncNotificationCallback;
import com.dorratra.apm.em.monitor.isengard.notification.IClusterNotificationCallbackHandler;
import com.dorratra.apm.monitor.ClusterConfig;
import com.dorratra.apm.monitor.ClusterMonitorParams;
import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The stand-in is a cluster of one: a stand-alone server with no collectors connected. A subscription is sent that
 * configuration, then the stand-in's own changes of health ({@link EventMonitorService}), until it is closed.
 */
final class ClusterMonitorService implements IClusterMonitorService {

	private final SessionManagerService fSessions;
	private final EventMonitorService fMonitor;

	ClusterMonitorService(SessionManagerService sessions, EventMonitorService monitor) {
		fSessions = sessions;
		fMonitor = monitor;
	}

	public void subscribeForClusterConfigurationChanges(ClusterMonitorParams params,
			AsyncNotificationCallback<IClusterNotificationCallbackHandler> callback) throws ConnectionException, IllegalSessionException {
		fSessions.getSession(params.getSessionToken());
		fMonitor.followHealth(callback, IClusterNotificationCallbackHandler.class, (handler, server, first) -> {
			if (first) {
				handler.handleClusterConfig(new ClusterConfig(server.getHost(), String.valueOf(server.getPort()),
						server.getEmMode().name(), server.getSystemHealth(), new ArrayList<CollectorInfo>()));
			} else {
				handler.handleCollectorChanged(new ArrayList<CollectorInfo>(Arrays.asList(server)));
			}
		});
	}
}
