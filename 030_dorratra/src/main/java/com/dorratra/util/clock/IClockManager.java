package com.dorratra.util.clock;

/**
 * The clock of a client, set to the time of the server it is connected to.
 */
public interface IClockManager
{
	/**
	 * @return the current time in the server's reckoning, in milliseconds since the epoch
	 */
	public long getCurrentTimeMillis();
}
