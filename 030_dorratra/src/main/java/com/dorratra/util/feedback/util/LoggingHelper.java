/*
 * Keeps process-wide error and warning counts in static atomic counters. Each update raises both a
 * running total and an interval counter. Resetting with getAndSet reads and zeroes an interval
 * counter in one step, so each increment is counted in exactly one interval.
 */
package com.dorratra.util.feedback.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class LoggingHelper {
	private LoggingHelper() {
		throw new UnsupportedOperationException();
	}

	private static AtomicInteger errorsCount = new AtomicInteger(0);
	private static AtomicInteger warningsCount = new AtomicInteger(0);
	private static AtomicInteger warningsPerIntervalCount = new AtomicInteger(
			0);
	private static AtomicInteger errorsPerIntervalCount = new AtomicInteger(0);

	public static void updateErrorCount() {
		errorsCount.incrementAndGet();
		errorsPerIntervalCount.incrementAndGet();
	}

	public static void updateWarningCount() {
		warningsCount.incrementAndGet();
		warningsPerIntervalCount.incrementAndGet();
	}

	public static int getErrorCount() {
		return errorsCount.get();
	}

	public static int getWarningCount() {
		return warningsCount.get();
	}

	/**
	 * Returns the count since the last reset, for example 3, and leaves 0 for the next interval.
	 */
	public static int getAndResetErrorPerIntervalCount() {
		return errorsPerIntervalCount.getAndSet(0);
	}

	public static int getAndResetWarningPerIntervalCount() {
		return warningsPerIntervalCount.getAndSet(0);
	}
}
