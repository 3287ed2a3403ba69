/*
 * Binds an IMetricLimitClampHitClusterNotification implementation to a PostOffice by handing both,
 * with the interface class, to the Callback base.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancer;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class MetricLimitClampHitClusterNotificationCallback extends Callback {

	/**
	 * Passes no arguments, leaving setup to the base's no-argument constructor.
	 */
	public MetricLimitClampHitClusterNotificationCallback() {
	}
	
	public MetricLimitClampHitClusterNotificationCallback(PostOffice po,IMetricLimitClampHitClusterNotification rootInsInterface) {
		super(po, IMetricLimitClampHitClusterNotification.class, rootInsInterface);
	}

}
