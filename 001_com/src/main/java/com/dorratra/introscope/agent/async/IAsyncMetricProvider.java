/*
 * Callbacks that create the metrics for one async component and update them at start, stall, error
 * and abort, each given a timestamp.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.async.AsyncVirtualStack.AsyncComponentMetrics;

public interface IAsyncMetricProvider {
    public AsyncComponentMetrics constructAsyncComponentMetrics(String componentName, String componentID) ;
	public void updateAsyncComponentMetricsAtStart( AsyncComponentMetrics metrics, long startTime ) ;
	public void updateAsyncComponentMetricsAtStall( AsyncComponentMetrics metrics, long stallTime ) ;
	public void updateAsyncComponentMetricsAtError( AsyncComponentMetrics metrics, long errorTime ) ;
	/**
	 * Besides the abort time, this callback also receives whether the frontend was still alive.
	 */
	public void updateAsyncComponentMetricsAtAbort( AsyncComponentMetrics metrics, long abortTime, boolean frontendAlive);
	
}
