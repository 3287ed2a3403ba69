package com.dorratra.util.heartbeat;

/**
 * Work that a heartbeat runs, told the time at which the run started.
 */
public interface ITimestampedRunnable
{
	public void ITimestampedRunnable_execute(long nowInMillis);
}
