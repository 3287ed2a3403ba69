package com.dorratra.apm.em.monitor.isengard.notification;

import com.dorratra.apm.monitor.IClampEvent;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

import java.util.Collection;

/**
 * Receives the clamps of a subscription to active clamps.
 */
public interface IClampMonitorNotificationCallbackHandler extends ICallback
{
	/**
	 * @param activeClamps the clamps that became active, changed or were lifted (inactive)
	 */
	public void handleActiveClamps(Collection<? extends IClampEvent> activeClamps) throws ConnectionException;

	public void handleClearNotification(EventsClearNotification<IClampEvent> clearNotification) throws ConnectionException;
}
