package com.dorratra.apm.em.monitor.isengard.notification;

import com.dorratra.apm.monitor.SystemHealthStatus;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * Receives the health of the server whenever it changes.
 */
public interface ISystemHealthStatusMonitorNotificationCallbackHandler extends ICallback
{
	public void handleHealthStatus(SystemHealthStatus status) throws ConnectionException;
}
