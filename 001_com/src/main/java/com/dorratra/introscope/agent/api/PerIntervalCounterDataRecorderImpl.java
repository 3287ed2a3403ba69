/*
 * Counts incidents per interval by forwarding them to an interval counter accumulator held by the
 * base class, either one at a time or as a batch. Both recording paths do nothing while the base
 * class reports a shutoff, so incidents recorded then are dropped.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;

final class PerIntervalCounterDataRecorderImpl extends ADataRecorderImpl
		implements PerIntervalCounterDataRecorder {
	PerIntervalCounterDataRecorderImpl(
			ILongIntervalCounterDataAccumulator backingAccumulator,
			MetricRecordingAdministrator metricRecordingAdministrator) {
		super(backingAccumulator, metricRecordingAdministrator);
	}

	private ILongIntervalCounterDataAccumulator getIntervalCounterDataAccumulator() {
		return (ILongIntervalCounterDataAccumulator) getBackingDataAccumulator();
	}

	public void recordIncident() {
		if (!isShutoff()) {
			getIntervalCounterDataAccumulator()
					.ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
	}

	private static final String KNumberOfIncidentMustBePositiveMessage = "Number of incidents must be positive";

	/**
	 * A negative count throws before the shutoff check, so it fails even while recording is shut
	 * off. For example, -1 throws, while 0 and 5 are forwarded unchanged as batch sizes.
	 */
	public void recordMultipleIncidents(int incidentCount)
			throws IllegalValueException {
		if (incidentCount < 0) {
			throw new IllegalValueException(KNumberOfIncidentMustBePositiveMessage);
		}
		if (!isShutoff()) {
			getIntervalCounterDataAccumulator()
					.ILongIntervalCounterDataAccumulator_addBatchIncidents(
							incidentCount);
		}
	}
}
