/*
 * Records string events in an every-event string accumulator held by the base class, casting the
 * stored accumulator back to its concrete type on each call.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;

final class StringEventDataRecorderImpl extends ADataRecorderImpl implements
		StringEventDataRecorder {
	StringEventDataRecorderImpl(
			IStringEveryEventDataAccumulator backingAccumulator,
			MetricRecordingAdministrator metricRecordingAdministrator) {
		super(backingAccumulator, metricRecordingAdministrator);
	}

	private IStringEveryEventDataAccumulator getBackingStringEveryEventDataAccumulator() {
		return (IStringEveryEventDataAccumulator) getBackingDataAccumulator();
	}

	/**
	 * A null string is silently ignored rather than rejected. Any string is also ignored while the
	 * base class reports a shutoff.
	 */
	public void recordDataPoint(String dataPoint) {
		if ((dataPoint != null) && !isShutoff())
			getBackingStringEveryEventDataAccumulator()
					.IStringEveryEventDataAccumulator_addString(dataPoint);
	}
}
