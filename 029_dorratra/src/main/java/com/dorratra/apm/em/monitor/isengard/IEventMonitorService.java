/*
 * Declares two subscriptions with the same shape. Each takes EventMonitorParams typed by
 * MonitorType and an AsyncNotificationCallback bound to a handler interface, and each can fail
 * with a connection, session or activity exception.
 */
package com.dorratra.apm.em.monitor.isengard;

import com.dorratra.apm.em.monitor.isengard.notification.AsyncNotificationCallback;
import com.dorratra.apm.em.monitor.isengard.notification.IClampMonitorNotificationCallbackHandler;
import com.dorratra.apm.em.monitor.isengard.notification.ICriticalEventNotificationCallbackHandler;
import com.dorratra.apm.monitor.EventMonitorParams;
import com.dorratra.apm.monitor.MonitorType;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The server's service of monitor events: subscriptions to the active clamps and to the critical
 * events, sent to the callback until it is closed.
 */
public interface IEventMonitorService extends IMessageService
{
	/**
	 * The callback has to be typed to IClampMonitorNotificationCallbackHandler. Since both methods
	 * take the same params type, the handler type is the only thing that sets this call apart from
	 * the critical-event one.
	 */
	public void subscribeToActiveClamps(EventMonitorParams<MonitorType> params, AsyncNotificationCallback<IClampMonitorNotificationCallbackHandler> callback)
		throws ConnectionException, IllegalSessionException, IllegalActivityException;

	/**
	 * Takes the same params type as the clamp subscription, but its callback is bound to
	 * ICriticalEventNotificationCallbackHandler.
	 */
	public void subscribeToActiveCriticalEvents(EventMonitorParams<MonitorType> params, AsyncNotificationCallback<ICriticalEventNotificationCallbackHandler> callback)
		throws ConnectionException, IllegalSessionException, IllegalActivityException;
}
