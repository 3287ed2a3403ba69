package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;

/**
 * Base of the gatherers that keep their data in an engine of their own, changed without locking:
 * the repository hands the element to one thread at a time.
 */
public abstract class MetricGathererWrapper extends BaseMetricGathererWrapper {

	protected MetricGathererWrapper(boolean shouldBeConsumedOnRead) {
		super(shouldBeConsumedOnRead);
	}

	/**
	 * Adds the data of the offered element to this one's engine.
	 */
	protected abstract void specificCombine(ISharedElement offered);

	/**
	 * One step up of the engine's value, as a data point.
	 */
	protected abstract void increase();

	/**
	 * One step down of the engine's value, as a data point.
	 */
	protected abstract void decrease();

	/**
	 * The other element must be a shared element; its data and the time of its latest data
	 * point are added.
	 */
	public void merge(IGathererElement other) {
		specificCombine((ISharedElement) other);
		if (other instanceof BaseMetricGathererWrapper) {
			combineTime(((BaseMetricGathererWrapper) other).getLastTime());
		}
	}

	public void increase(long startTime) {
		increase();
		combineTime(startTime);
	}

	public void decrease(long startTime) {
		decrease();
		combineTime(startTime);
	}
}
