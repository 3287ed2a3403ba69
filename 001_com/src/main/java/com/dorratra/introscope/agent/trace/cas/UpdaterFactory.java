package com.dorratra.introscope.agent.trace.cas;

/**
 * The shared updaters: combining a value into an element, and counting one step up or down.
 */
public final class UpdaterFactory {

	private static final IUpdater kCombiningUpdater = new IUpdater() {
		public void update(IGathererElement element, long value, long startTime, long endTime) {
			element.combineValue(value);
			element.combineTime(startTime);
		}

		public void update(IGathererElement element, long value, long time) {
			element.combineValue(value);
			element.combineTime(time);
		}
	};

	/**
	 * Ignores the value: every update is one step up.
	 */
	private static final IUpdater kIncreasingUpdater = new IUpdater() {
		public void update(IGathererElement element, long value, long startTime, long endTime) {
			element.increase(endTime, startTime);
		}

		public void update(IGathererElement element, long value, long time) {
			element.increase(time);
		}
	};

	/**
	 * Ignores the value: every update is one step down.
	 */
	private static final IUpdater kDecreasingUpdater = new IUpdater() {
		public void update(IGathererElement element, long value, long startTime, long endTime) {
			element.decrease(endTime, startTime);
		}

		public void update(IGathererElement element, long value, long time) {
			element.decrease(time);
		}
	};

	private UpdaterFactory() {
	}

	public static IUpdater getCombiningUpdater() {
		return kCombiningUpdater;
	}

	public static IUpdater getIncreasingUpdater() {
		return kIncreasingUpdater;
	}

	public static IUpdater getDecreasingUpdater() {
		return kDecreasingUpdater;
	}
}
