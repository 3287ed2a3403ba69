/*
 * Declares one subscription. Unlike the event and cluster subscriptions, it is keyed by a
 * SessionToken alone rather than by a monitor params object, and it throws the same three
 * exceptions.
 */
package com.dorratra.apm.em.monitor.isengard;

import com.dorratra.apm.em.monitor.isengard.notification.AsyncNotificationCallback;
import com.dorratra.apm.em.monitor.isengard.notification.ISystemHealthStatusMonitorNotificationCallbackHandler;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The server's service of its health: the callback is sent the health whenever it changes, until it
 * is closed.
 */
public interface ISystemHealthStatusMonitorService extends IMessageService
{
	/**
	 * The callback is bound to ISystemHealthStatusMonitorNotificationCallbackHandler. A
	 * connection, session or activity failure reaches the caller as one of the declared checked
	 * exceptions.
	 */
	public void subscribeToHealthStatus(SessionToken sessionToken, AsyncNotificationCallback<ISystemHealthStatusMonitorNotificationCallbackHandler> callback)
		throws ConnectionException, IllegalSessionException, IllegalActivityException;
}
