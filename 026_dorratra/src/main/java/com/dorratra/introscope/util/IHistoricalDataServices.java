/*
 * Contract for historical data services: register or remove availability listeners, check whether
 * services are available, and get the query executor.
 */
package com.dorratra.introscope.util;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

public interface IHistoricalDataServices {
	abstract public void IHistoricalDataServices_addListener(IHistoricalDataServicesListener listener);

	abstract public void IHistoricalDataServices_removeListener(IHistoricalDataServicesListener listener);
	
	public abstract boolean IHistoricalDataServices_servicesAvailable();
	
	@Deprecated
	public PooledExecutor getHistoricalQueryExecutor();
}
