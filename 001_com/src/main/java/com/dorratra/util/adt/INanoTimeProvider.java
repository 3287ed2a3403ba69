package com.dorratra.util.adt;

/**
 * A clock of nanosecond units, for measuring elapsed times (its readings mean something only as
 * differences).
 */
public interface INanoTimeProvider
{
	public long getNanoTime();
}
