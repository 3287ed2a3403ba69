/*
 * Routes metric data to underlying gatherers by blame stack snapshot: the empty snapshot always
 * maps to one default gatherer, and every other snapshot gets its own gatherer, created on first
 * lookup. All underlying gatherers come from GathererFactory with the same type cookie and the
 * current master-clock time. Lookups create gatherers under fGathererLock and, when
 * fBlameStackSnapshot exists, register this object in a shared factory cache keyed by the
 * snapshot's first component, which is the key removeGatherer later uses. Whole-object harvest,
 * reset and reinitialize calls visit the default gatherer, then a copy of the map taken under the
 * lock, so the underlying calls run without holding it.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BlameHandlingGatherer implements IGatherer {
	private final int fTypeCookie;
	/**
	 * Holds only non-empty snapshots as keys; stays null until the first non-empty lookup.
	 */
	private Map fGatherers;
	private final Object fGathererLock = new Object();
	private final IGatherer fDefaultGatherer;
	private final boolean fCanCombine;
	/**
	 * Maps a snapshot's first component to the most recent snapshot registered with that
	 * component, so a later snapshot sharing the component replaces the earlier one here. It is
	 * null in the one-argument constructor, which turns off cache registration and makes
	 * removeGatherer do nothing.
	 */
	private final Map fBlameStackSnapshot;
	private AgentMetric fMetric;

	public BlameHandlingGatherer(int typeCookie) {
		Assertion.wilyAssert(false); // should this ever be called?
		fTypeCookie = typeCookie;
		fGatherers = null;
		fDefaultGatherer = createUnderlyingGatherer();
		fMetric = null;
		fBlameStackSnapshot = null;
		// fDefaultGatherer must be assigned before this call, because the empty snapshot resolves
		// to it; the combine capability is read once here and never updated.
		fCanCombine = getGathererForBlameStackSnapshot(
				BlameStackSnapshot.kEmptyBlameStackSnapshot).IGatherer_canCombineData();
	}

	public BlameHandlingGatherer(int typeCookie, AgentMetric metric) {
		Assertion.wilyAssert(false); // should this ever be called?
		fTypeCookie = typeCookie;
		fGatherers = null;
		fDefaultGatherer = createUnderlyingGatherer();
		fMetric = metric;
		fBlameStackSnapshot = new HashMap(2);
		// Same ordering need as the other constructor: the lookup with the empty snapshot returns
		// fDefaultGatherer, so that field must already be set.
		fCanCombine = getGathererForBlameStackSnapshot(
				BlameStackSnapshot.kEmptyBlameStackSnapshot)
				.IGatherer_canCombineData();
	}

	private int getTypeCookie() {
		return fTypeCookie;
	}

	private IGatherer createUnderlyingGatherer() {
		return GathererFactory.newGathererByType(getTypeCookie(), MasterClock
				.currentTimeMillis());
	}

	public AgentMetric getMetric() {
		return fMetric;
	}

	/**
	 * Creates the map on first use and, unlike the lookup method, does not take fGathererLock.
	 */
	protected Map getGatherersMap() {
		if (fGatherers == null) {
			fGatherers = new HashMap(2);
		}
		return fGatherers;
	}

	public IGatherer getGathererForBlameStackSnapshot(
			BlameStackSnapshot blameStack) {
		// The empty snapshot returns without locking, so the default gatherer never enters
		// fGatherers.
		if (blameStack.equals(BlameStackSnapshot.kEmptyBlameStackSnapshot)) {
			return fDefaultGatherer;
		}

		IGatherer result;
		synchronized (fGathererLock) {
			if (fGatherers == null) {
				fGatherers = new HashMap(2);
			}
			result = (IGatherer) fGatherers.get(blameStack);
			if (result == null) {
				result = createUnderlyingGatherer();
				fGatherers.put(blameStack, result);
				if (!blameStack
						.equals(BlameStackSnapshot.kEmptyBlameStackSnapshot)) {
					// The snapshot's first component serves as the resource name for both
					// fBlameStackSnapshot and the factory cache.
					final String metricResourceName = blameStack.getComponent(0);
					if (fBlameStackSnapshot != null) {
						fBlameStackSnapshot.put(metricResourceName, blameStack);
						final Map blameStackSnapshotMap = GathererFactory
								.getBlameStackSnapshotCache(metricResourceName);
						// The cache map comes from the factory and may be reached through other
						// objects, so it is locked itself rather than through fGathererLock.
						synchronized (blameStackSnapshotMap) {
							ArrayList gatherers = (ArrayList) blameStackSnapshotMap
									.get(metricResourceName);
							if (gatherers == null) {
								gatherers = new ArrayList(5);
								blameStackSnapshotMap.put(
										metricResourceName, gatherers);
							}
							// This object is added once for each new snapshot, so two snapshots
							// with the same first component put it into the same list twice.
							gatherers.add(this);
						}
					}
				}
			}
		}
		return result;
	}

	public ATimeslicedValue[] IGatherer_harvestAndReset(long when,
			BlameStackSnapshot blameStack) {
		// A zero-length array is what the caller gets back if no gatherer is found.
		ATimeslicedValue[] result = ATimeslicedValue.kZeroLengthTimeslicedValueArray;
		final IGatherer gatherer = getGathererForBlameStackSnapshot(blameStack);
		if (gatherer != null) {
			result = gatherer.IGatherer_harvestAndReset(when, blameStack);
		}
		return result;
	}

	public ATimeslicedValue[] IGatherer_harvest(long when,
			BlameStackSnapshot blameStack) {
		ATimeslicedValue[] result = ATimeslicedValue.kZeroLengthTimeslicedValueArray;
		final IGatherer gatherer = getGathererForBlameStackSnapshot(blameStack);
		if (gatherer != null) {
			result = gatherer.IGatherer_harvest(when, blameStack);
		}
		return result;
	}

	public ATimeslicedValue[] IGatherer_harvestAndReset(long when) {
		ATimeslicedValue[] result = ATimeslicedValue.kZeroLengthTimeslicedValueArray;

		// get the default gatherer value
		final ATimeslicedValue[] deflt = fDefaultGatherer
				.IGatherer_harvestAndReset(when,
						BlameStackSnapshot.kEmptyBlameStackSnapshot);
		if (deflt != null) {
			// combineValues appends, so the default gatherer's values come first. For example, one
			// default value plus one value from each of two mapped gatherers gives three elements,
			// and the mapped ones appear in HashMap order.
			result = combineValues(result, deflt);
		}

		// any other gatherers?
		Map tempGatherers = null;
		synchronized (fGathererLock) {
			if (fGatherers == null) {
				return result;
			}
			// Copying under the lock lets harvesting run unlocked, and a snapshot added
			// concurrently cannot disturb this iteration; such a gatherer is simply missed until
			// the next call.
			tempGatherers = new HashMap(fGatherers);
		}

		final Iterator iterator = tempGatherers.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry entry = (Map.Entry) iterator.next();
			final BlameStackSnapshot blameStack = (BlameStackSnapshot) entry
					.getKey();

			final IGatherer gatherer = (IGatherer) entry.getValue();
			final ATimeslicedValue[] current = gatherer
					.IGatherer_harvestAndReset(when, blameStack);
			if (current != null) {
				result = combineValues(result, current);
			}
		}
		return result;
	}

	public ATimeslicedValue[] IGatherer_harvest(long when) {
		ATimeslicedValue[] result = ATimeslicedValue.kZeroLengthTimeslicedValueArray;

		// get the default gatherer value
		final ATimeslicedValue[] deflt = fDefaultGatherer.IGatherer_harvest(
				when, BlameStackSnapshot.kEmptyBlameStackSnapshot);
		if (deflt != null) {
			result = combineValues(result, deflt);
		}

		// any other gatherers?
		Map tempGatherers = null;
		synchronized (fGathererLock) {
			if (fGatherers == null) {
				return result;
			}
			tempGatherers = new HashMap(fGatherers);
		}

		final Iterator iterator = tempGatherers.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry entry = (Map.Entry) iterator.next();
			final BlameStackSnapshot blameStack = (BlameStackSnapshot) entry
					.getKey();

			final IGatherer gatherer = (IGatherer) entry.getValue();
			final ATimeslicedValue[] current = gatherer.IGatherer_harvest(when,
					blameStack);
			if (current != null) {
				result = combineValues(result, current);
			}
		}
		return result;
	}

	private ATimeslicedValue[] combineValues(ATimeslicedValue[] array1,
			ATimeslicedValue[] array2) {
		return (ATimeslicedValue[]) ArrayUtilities.append(array1, array2,
				ATimeslicedValue.class);
	}

	public void IGatherer_reset(long when) {
		fDefaultGatherer.IGatherer_reset(when);

		// any other gatherers?
		Map tempGatherers = null;
		synchronized (fGathererLock) {
			if (fGatherers == null) {
				return;
			}
			tempGatherers = new HashMap(fGatherers);
		}

		final Iterator iterator = tempGatherers.values().iterator();
		while (iterator.hasNext()) {
			final IGatherer gatherer = (IGatherer) iterator.next();
			gatherer.IGatherer_reset(when);
		}
	}

	public void IGatherer_acceptAggregateTimeslicedValue(ATimeslicedValue newAggregate)
			throws IncompatibleTypesException {
		// The aggregate goes to the gatherer for its own snapshot, and that gatherer is created if
		// none exists yet.
		final IGatherer gatherer = getGathererForBlameStackSnapshot(newAggregate
				.getBlameStackSnapshot());
		gatherer.IGatherer_acceptAggregateTimeslicedValue(newAggregate);
	}

	public void IGatherer_reinitialize() {
		fDefaultGatherer.IGatherer_reinitialize();

		// any other gatherers?
		Map tempGatherers = null;
		synchronized (fGathererLock) {
			if (fGatherers == null) {
				return;
			}
			tempGatherers = new HashMap(fGatherers);
		}

		final Iterator iterator = tempGatherers.values().iterator();
		while (iterator.hasNext()) {
			final IGatherer gatherer = (IGatherer) iterator.next();
			gatherer.IGatherer_reinitialize();
		}
	}

	public int IGatherer_getESETypeCookie() {
		return getTypeCookie();
	}

	/**
	 * This is fixed at construction from the default gatherer's answer.
	 */
	public boolean IGatherer_canCombineData() {
		return fCanCombine;
	}

	public void forceToExist(BlameStackSnapshot blameStack) {
		this.getGathererForBlameStackSnapshot(blameStack).forceToExist(
				blameStack);
	}

	public void acceptValueNonSync(IMetricDataValue dataValue)
			throws IncompatibleTypesException {
		Assertion.unimplemented();
	}

	public IMetricDataValue harvestAndReinitializeNonSync(long when) {
		Assertion.unimplemented();
		return null;
	}

	public IMetricDataValue harvestAndAbandonNonSync(long when) {
		Assertion.unimplemented();
		return null;
	}

	/**
	 * Removes the recorded snapshot for this component, then its gatherer. If no snapshot was
	 * recorded, remove(null) finds no key, so nothing changes; the factory cache list is left
	 * untouched.
	 */
	public void removeGatherer(String metricResourceComponent) {
		synchronized (fGathererLock) {
			if (fBlameStackSnapshot != null) {
				final BlameStackSnapshot blameStackSnapshot = (BlameStackSnapshot) fBlameStackSnapshot
						.remove(metricResourceComponent);
				if (fGatherers == null) {
					return;
				}
				fGatherers.remove(blameStackSnapshot);
			}
		}
	}

	public boolean IGatherer_hasNewData(int gathererCount) {
		boolean result = fDefaultGatherer
				.IGatherer_hasNewData(gathererCount);

		// Unlike harvesting, this queries the mapped gatherers while holding the lock. The loop
		// stops at the first gatherer that reports new data.
		synchronized (fGathererLock) {
			if (fGatherers == null) {
				return result;
			}

			final Iterator gatherersIterator = fGatherers.values().iterator();
			while (!result && gatherersIterator.hasNext()) {
				final IGatherer gatherer = (IGatherer) gatherersIterator.next();
				result |= gatherer.IGatherer_hasNewData(gathererCount);
			}

			return result;
		}
	}

	@Override
	public long IGatherer_getStartTimestamp() {
		return 0;
	}
}
