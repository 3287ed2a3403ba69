package com.dorratra.introscope.agent.trace;

/**
 * Supplies an invocation's start and finish times when they are not taken from this JVM's clock,
 * e.g. for invocations reported by a remote probe.
 */
public interface IWallClockDelegate
{
	public long getStartTime();

	public long getFinishTime();

	public void setFinishTime(long finishTime);
}
