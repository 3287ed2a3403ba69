package com.dorratra.util.heartbeat;

import com.dorratra.util.ICloseable;

/**
 * The handle of a behavior added to an {@link IntervalHeartbeat}. Closing it removes the behavior
 * from the heartbeat.
 */
public interface IRegisteredBehavior extends ICloseable
{
	/**
	 * A disabled behavior stays registered but is not run until it is enabled again.
	 */
	public void IRegisteredBehavior_setEnableState(boolean enabled);

	/**
	 * @return true while the behavior is registered and enabled
	 */
	public boolean IRegisteredBehavior_isActive();

	/**
	 * Sets the time between two runs; it applies from the next run on.
	 */
	public void IRegisteredBehavior_setPeriod(long periodInMillis);

	public long IRegisteredBehavior_getPeriod();
}
