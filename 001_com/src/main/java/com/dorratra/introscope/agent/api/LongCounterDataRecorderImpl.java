/*
 * Forwards long counter values to a fluctuating counter accumulator held by the base class. Each
 * call casts the stored accumulator back to its concrete type. A current value is passed on as a
 * set, and changes are passed on as adds or subtracts, all without altering the number.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;

final class LongCounterDataRecorderImpl extends ADataRecorderImpl implements
		LongCounterDataRecorder {
	LongCounterDataRecorderImpl(
			ILongFluctuatingCounterDataAccumulator backingAccumulator,
			MetricRecordingAdministrator metricRecordingAdministrator) {
		super(backingAccumulator, metricRecordingAdministrator);
	}

	/**
	 * The cast relies on the base class handing back the accumulator given to the only
	 * constructor, which accepts nothing but this type.
	 */
	private ILongFluctuatingCounterDataAccumulator getBackingLongFluctuatingCounterDataAccumulator() {
		return (ILongFluctuatingCounterDataAccumulator) getBackingDataAccumulator();
	}

	public void recordCurrentValue(long currentValue) {
		getBackingLongFluctuatingCounterDataAccumulator().ILongCounterDataAccumulator_setValue(
				currentValue);
	}

	public void add(long value) {
		getBackingLongFluctuatingCounterDataAccumulator()
				.ILongFluctuatingCounterDataAccumulator_add(value);
	}

	public void subtract(long value) {
		getBackingLongFluctuatingCounterDataAccumulator()
				.ILongFluctuatingCounterDataAccumulator_subtract(value);
	}
}
