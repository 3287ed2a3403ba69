package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.async.AsyncVirtualStack.AsyncMetricHolder;

/**
 * Updates Async metrics at the end of an async component invocation.
 */
public interface IAsyncMetricUpdater {
	/**
	 * Both times are passed so the implementer can derive a duration, endTime minus startTime.
	 * a_abort flags an invocation that ended by abort.
	 */
	public void updateAsyncComponentMetricsAtEnd(AsyncMetricHolder[] a_holders, long a_startTime, long a_endTime, boolean a_abort);	
}
