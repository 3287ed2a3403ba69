package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.async.AsyncVirtualStack.AsyncMetricHolder;

/**
 * The holders returned by constructAsyncComponentMetrics for a component are the ones the update
 * methods expect back for that same component.
 */
public interface IAsyncMetricProvider {
	
	/**
	 * Creates instances of AsyncMetricHolder specific to the async metrics
	 * supported by the implementing tracer.
	 * 
	 * @param a_name The name for the component with which these should be associated.
	 * @return an array containing holders for the Async metrics.
	 */
	public AsyncMetricHolder[] constructAsyncComponentMetrics(String a_name);
	
	public void updateAsyncComponentMetricsAtStart(AsyncMetricHolder[] a_holders, long a_time);
	
	public void updateAsyncComponentMetricsAtStall(AsyncMetricHolder[] a_holders, long a_time);
	
	public void updateAsyncComponentMetricsAtError(AsyncMetricHolder[] a_holders, long a_time);
	
	public void updateAsyncComponentMetricsAtAbort(AsyncMetricHolder[] a_holders, long a_time, boolean a_logicalEnd);
	
}
