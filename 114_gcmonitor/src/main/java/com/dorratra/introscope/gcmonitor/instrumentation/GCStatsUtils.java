package com.dorratra.introscope.gcmonitor.instrumentation;

import java.lang.management.MemoryUsage;

/**
 * Calculations over memory usage figures.
 */
public final class GCStatsUtils {

	private GCStatsUtils() {
	}

	/**
	 * The used share of a memory area, relative to its maximum or, when it has none, to its
	 * committed size, between 0 and 100.
	 */
	public static int getPercentageOfMemoryUsed(MemoryUsage usage) {
		long max = usage.getMax() > 0 ? usage.getMax() : usage.getCommitted();
		if (max <= 0) {
			return 0;
		}
		long percentage = (100 * usage.getUsed()) / max;
		return (int) Math.max(0, Math.min(100, percentage));
	}
}
