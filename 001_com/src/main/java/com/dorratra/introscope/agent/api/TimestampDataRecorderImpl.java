/*
 * Records timestamps in a monotonically increasing counter accumulator. On the way in, it rejects
 * negative values and values below the one currently stored, so accepted timestamps never go
 * backwards.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.ILongMonotonicallyIncreasingCounterDataAccumulator;

final class TimestampDataRecorderImpl extends ADataRecorderImpl implements
		TimestampDataRecorder {
	TimestampDataRecorderImpl(
			ILongMonotonicallyIncreasingCounterDataAccumulator backingAccumulator,
			MetricRecordingAdministrator metricRecordingAdministrator) {
		super(backingAccumulator, metricRecordingAdministrator);
	}

	private ILongMonotonicallyIncreasingCounterDataAccumulator getBackingLongMonotonicallyIncreasingCounterAccumulator() {
		return (ILongMonotonicallyIncreasingCounterDataAccumulator) getBackingDataAccumulator();
	}

	private static final String kTimestampLessThanRecordedTimestampMessage = "timestamp is less than the currently recorded timestamp";
	private static final String kTimestampCannotBeNegativeMessage = "timestamp cannot be negative";

	/**
	 * Synchronized so that reading the stored value and setting the new one act as a single step
	 * for calls on this recorder. Without it, two threads could both pass the check, and the
	 * smaller timestamp could be written last.
	 */
	public synchronized void recordTimestamp(long timestamp)
			throws IllegalValueException {
		if (timestamp < 0) {
			throw new IllegalValueException(kTimestampCannotBeNegativeMessage);
		}

		// Equal timestamps pass: with 100 stored, 100 is accepted and 99 throws.
		if (timestamp < getCurrentTimestamp()) {
			throw new IllegalValueException(
					kTimestampLessThanRecordedTimestampMessage);
		}
		getBackingLongMonotonicallyIncreasingCounterAccumulator()
				.ILongCounterDataAccumulator_setValue(timestamp);
	}

	private long getCurrentTimestamp() {
		return getBackingLongMonotonicallyIncreasingCounterAccumulator()
				.ILongCounterDataAccumulator_getLongValue();
	}
}
