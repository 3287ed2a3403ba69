package com.dorratra.apm.em.monitor.isengard;

import com.dorratra.apm.em.monitor.isengard.notification.AsyncNotificationCallback;
import com.dorratra.apm.em.monitor.isengard.notification.IClusterNotificationCallbackHandler;
import com.dorratra.apm.monitor.ClusterMonitorParams;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The server's service of the cluster's make-up: the callback is sent the configuration, then its
 * changes, until it is closed.
 */
public interface IClusterMonitorService extends IMessageService
{
	public void subscribeForClusterConfigurationChanges(ClusterMonitorParams params, AsyncNotificationCallback<IClusterNotificationCallbackHandler> callback)
		throws ConnectionException, IllegalSessionException, IllegalActivityException;
}
