/*
 * Replays a queued sequence of int values as timesliced values, ignoring the blame stack except to
 * tag results. Each harvest reports the value at fCurIndex, or a flagged empty value once the
 * queue is used up. Each reset moves the period start to the reset time and advances the index
 * only on every second reset, so each value is reported for two consecutive periods. Outside data
 * is refused with IncompatibleTypesException.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;

public class DeterministicIntegerGatherer implements IGatherer {
	private final int fTypeCookie;
	/**
	 * Append-only queue; fCurIndex walks forward through it and is never moved back.
	 */
	private int[] fValues;
	private int fCurIndex;
	private long fLastTimestamp;
	/**
	 * Alternates on each reset that happens while values remain, so that the index advances every
	 * other reset.
	 */
	private boolean fTimeToIncrement;

	public DeterministicIntegerGatherer(int typeCookie, long startTimestampInMillis) {
		fTypeCookie = typeCookie;
		fValues = new int[0];
		fCurIndex = 0;
		fLastTimestamp = startTimestampInMillis;
		fTimeToIncrement = false;
	}

	/**
	 * Builds a larger array and copies both parts into it. For example, [1,2] plus [3] gives
	 * [1,2,3], and the index is unchanged, so replay continues into the new values.
	 */
	public final synchronized void addValues(int[] newValues) {
		int[] oldValues = fValues;
		int totalLength = oldValues.length + newValues.length;
		fValues = new int[totalLength];
		System.arraycopy(oldValues, 0, fValues, 0, oldValues.length);
		System.arraycopy(newValues, 0, fValues, oldValues.length,
				newValues.length);
	}

	public final synchronized boolean hasDataRemaining() {
		if (fCurIndex < fValues.length) {
			return true;
		}
		return false;
	}

	public final ATimeslicedValue[] IGatherer_harvestAndReset(long timestampInMillis) {
		return IGatherer_harvestAndReset(timestampInMillis,
				BlameStackSnapshot.kEmptyBlameStackSnapshot);
	}

	public final synchronized ATimeslicedValue[] IGatherer_harvestAndReset(
			long timestampInMillis, BlameStackSnapshot blameStack) {
		// Harvest and reset run under the same lock, so the reported value and the advance cannot
		// interleave with another thread.
		ATimeslicedValue[] result = IGatherer_harvest(timestampInMillis,
				blameStack);
		IGatherer_reset(timestampInMillis);
		return result;
	}

	public final ATimeslicedValue[] IGatherer_harvest(
			long timestampInMillis) {
		return IGatherer_harvest(timestampInMillis,
				BlameStackSnapshot.kEmptyBlameStackSnapshot);
	}

	public final synchronized ATimeslicedValue[] IGatherer_harvest(
			long timestampInMillis, BlameStackSnapshot blameStack) {
		// The result always holds exactly one element.
		ATimeslicedValue[] result = new ATimeslicedValue[1];
		if (hasDataRemaining()) {
			result[0] = new IntegerTimeslicedValue(fTypeCookie,
					fLastTimestamp, timestampInMillis, blameStack,
					fValues[fCurIndex]);
		} else {
			// The boolean form is used once no values remain.
			result[0] = new IntegerTimeslicedValue(fTypeCookie,
					fLastTimestamp, timestampInMillis, blameStack,
					true);
		}
		return result;
	}

	public final synchronized void IGatherer_reset(long timestampInMillis) {
		// Trace with values [5,7]: the harvest gives 5; reset one flips the flag and keeps index
		// 0, so 5 again; reset two gives index 1 (7); reset three keeps it; reset four gives index
		// 2, so harvests report empty and later resets only move the timestamp.
		fLastTimestamp = timestampInMillis;
		if (hasDataRemaining()) {
			if (fTimeToIncrement) {
				fCurIndex++;
			}
			fTimeToIncrement = !fTimeToIncrement;
		}
	}

	public final void IGatherer_acceptAggregateTimeslicedValue(ATimeslicedValue newAggregate)
			throws IncompatibleTypesException {
		throw new IncompatibleTypesException(
				"Can't change value of a deterministic gatherer");
	}

	public final void IGatherer_reinitialize() {
		// no need to do anything
	}

	public final int IGatherer_getESETypeCookie() {
		return fTypeCookie;
	}

	public boolean IGatherer_canCombineData() {
		return false;
	}

	public void forceToExist(BlameStackSnapshot blameStack) {
		// do nothing
	}

	public void acceptValueNonSync(IMetricDataValue dataValue)
			throws IncompatibleTypesException {
		throw new IncompatibleTypesException(
				"Can't change value of a deterministic gatherer");
	}

	public IMetricDataValue harvestAndReinitializeNonSync(long when) {
		// Reads the current value with the empty snapshot and does not reset or advance.
		return IGatherer_harvest(when)[0];
	}

	public boolean IGatherer_hasNewData(int gathererCount) {
		// Always true, so a caller never skips this gatherer for lack of new data.
		return true;
	}

	/**
	 * Returns the time of the last reset, or the construction time if there has been no reset.
	 */
	public long IGatherer_getStartTimestamp() {
		return fLastTimestamp;
	}

	public IMetricDataValue harvestAndAbandonNonSync(long when) {
		return IGatherer_harvest(when)[0];
	}
}
