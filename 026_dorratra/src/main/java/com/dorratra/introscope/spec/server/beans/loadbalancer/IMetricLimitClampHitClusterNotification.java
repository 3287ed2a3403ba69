/*
 * Contract for raising and clearing a metric-limit clamp flag for a collector. Only raising
 * carries a message string, and both calls can throw ConnectionException.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancer;

import com.dorratra.introscope.spec.server.beans.clusters.ConnectedCollector;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

public interface IMetricLimitClampHitClusterNotification extends ICallback {

	public void setMetricLimitClampHitFlag(ConnectedCollector theCollector, String stringMsg) throws ConnectionException;
	public void  resetMetricLimitClampHitFlag(ConnectedCollector theCollector) throws ConnectionException;

}
