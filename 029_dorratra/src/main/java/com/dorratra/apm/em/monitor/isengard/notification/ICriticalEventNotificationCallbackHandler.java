/*
 * Declares the callback of a subscription to critical events: batches of events, and a notice that
 * all events of one server are cleared.
 */
package com.dorratra.apm.em.monitor.isengard.notification;

import com.dorratra.apm.monitor.ICriticalEvent;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

import java.util.Collection;

/**
 * Receives the events of a subscription to critical events.
 */
public interface ICriticalEventNotificationCallbackHandler extends ICallback
{
	/**
	 * Of the handlers here, only this method also declares IllegalStateException.
	 */
	public void handleCriticalEvents(Collection<? extends ICriticalEvent> criticalEvents) throws ConnectionException, IllegalStateException;

	public void handleClearNotification(EventsClearNotification<ICriticalEvent> clearNotification) throws ConnectionException;
}
