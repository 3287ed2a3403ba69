/*
 * Sends metric-limit clamp notifications about a collector through a CallbackConnector built from
 * a PostOffice and a Callback proxy. Setting the flag also forwards a message string unchanged.
 * Each send checks isClosed first. On a closed connector it returns quietly instead of raising
 * ConnectionException.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancer;

import com.dorratra.introscope.spec.server.beans.clusters.ConnectedCollector;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

public class MetricLimitClampHitNotificationCallbackConnector extends
		CallbackConnector {
	
	public MetricLimitClampHitNotificationCallbackConnector(PostOffice po, Callback proxy) throws EndpointNotFoundException{
		// Construction can fail with EndpointNotFoundException before any flag call is possible.
		super(po, proxy, IMetricLimitClampHitClusterNotification.class);		
	}
	
	public void setMetricLimitClampHitFlag(ConnectedCollector theCollector, String stringMsg)  throws ConnectionException {
		// The cast holds because the base was given IMetricLimitClampHitClusterNotification.class,
		// so getInterface returns that type.
		if(!isClosed()) {
			((IMetricLimitClampHitClusterNotification)getInterface()).setMetricLimitClampHitFlag(theCollector, stringMsg);
		}
	}
	public void  resetMetricLimitClampHitFlag(ConnectedCollector theCollector) throws ConnectionException {
		if(!isClosed()) {
			((IMetricLimitClampHitClusterNotification)getInterface()).resetMetricLimitClampHitFlag(theCollector);
		}
	}
	
}
