package com.dorratra.util.properties.lockable;

import java.util.Map;

/**
 * Writes property changes into a profile file that other processes may write too.
 */
public interface ILockableProfileWriter
{
	/**
	 * Queues the changes (key to new value) for writing into the profile.
	 */
	public void profileChanged(Map changedProperties);

	/**
	 * Writes what is queued and stops.
	 */
	public void shutdown();
}
