package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.heartbeat.ITimestampedRunnable;

/**
 * Scheduled task to reset the increments in the trace count value for priority and regular traces. 
 */
class AutoTracingCounterResetter implements ITimestampedRunnable
{
	/**
	 * 60 * 1000 / 8 = 7500 ms, so the counters reset eight times a minute.
	 */
	public static long kDelayInMillis = 60 * 1000 / 8;

	public AutoTracingCounterResetter()
	{
	}

	/**
	 * Timed task to reset the trace counters and report the cache queue size
	 */
	@Override
	public void ITimestampedRunnable_execute(long nowInMillis)
	{
		AutoTracingClampHelper.resetCounter();
		SustainabilityMetricsHelper.reportCacheQueueSize();
	}
}
