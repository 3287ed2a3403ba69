package com.dorratra.util.clock;

/**
 * The one clock the code reads the current time from.
 */
public final class MasterClock
{
	private MasterClock()
	{
	}

	/**
	 * @return the current time in milliseconds since the epoch
	 */
	public static long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}
}
