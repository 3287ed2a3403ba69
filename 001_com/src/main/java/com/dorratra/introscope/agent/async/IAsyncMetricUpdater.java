package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.async.AsyncVirtualStack.AsyncComponentMetrics;

/**
 * Callback that updates async component metrics when an invocation ends, whether it finished or
 * was aborted.
 */
public interface IAsyncMetricUpdater
{
	/** callback to update the metrics at the end of an invocation
	    * 
	    * @param frontendMetric metrics to update
	    * @param start timestamp for the invocation
		* @param end timestamp for the invocation
		* @param aborted true if the invocation was aborted. False if finished.
	    */
	public void updateAsyncComponentMetricsAtEnd(AsyncComponentMetrics frontendMetric, long start, long end, boolean aborted) ;
}
