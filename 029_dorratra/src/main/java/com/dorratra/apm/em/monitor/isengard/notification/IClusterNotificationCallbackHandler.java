/*
 * Declares the callback that a subscription to the cluster's make-up reports to. It gets the whole
 * configuration once and then batches of collectors that were added, changed or removed. Each
 * method may throw a ConnectionException.
 */
package com.dorratra.apm.em.monitor.isengard.notification;

import com.dorratra.apm.monitor.ClusterConfig;
import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

import java.util.Collection;

/**
 * Receives the make-up of the cluster, first whole, then its changes.
 */
public interface IClusterNotificationCallbackHandler extends ICallback
{
	public void handleClusterConfig(ClusterConfig clusterConfig) throws ConnectionException;

	/**
	 * A batch may name several servers at once. CollectorInfo counts two servers as equal when the
	 * port matches and the host matches with case ignored.
	 */
	public void handleCollectorAdded(Collection<CollectorInfo> collectors) throws ConnectionException;

	public void handleCollectorChanged(Collection<CollectorInfo> collectors) throws ConnectionException;

	public void handleCollectorRemoved(Collection<CollectorInfo> collectors) throws ConnectionException;
}
