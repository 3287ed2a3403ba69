/*
 * Contract for a service that creates monitors for live-data subscription sets.
 */
package com.dorratra.introscope.util;

import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;

public interface ILiveDataServices {
	public ISubscriptionSetMonitor ILiveDataServices_createSubscriptionSetMonitor();
}
