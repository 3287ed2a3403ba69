package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.ISharedElement;

/**
 * Base of the elements that gather the data of one transaction structure metric: whether a read
 * consumes the data, and the time of the latest data point.
 */
public abstract class BaseMetricGathererWrapper implements ISharedElement {

	private final boolean fShouldBeConsumedOnRead;

	/**
	 * The latest time given to combineTime; 0 before any.
	 */
	private volatile long fLastTime;

	/**
	 * @param shouldBeConsumedOnRead true when a read takes the data out (per interval values),
	 *            false when the value stays (current values, such as concurrent invocations).
	 */
	protected BaseMetricGathererWrapper(boolean shouldBeConsumedOnRead) {
		fShouldBeConsumedOnRead = shouldBeConsumedOnRead;
	}

	public boolean shouldBeConsumendOnRead() {
		return fShouldBeConsumedOnRead;
	}

	/**
	 * Keeps the latest of the times given.
	 */
	public void combineTime(long time) {
		if (time > fLastTime) {
			fLastTime = time;
		}
	}

	/**
	 * @return the time of the latest data point, 0 before any.
	 */
	public long getLastTime() {
		return fLastTime;
	}

	public void setValue(long value) {
		reset();
		combineValue(value);
	}

	public void increase(long endTime, long startTime) {
		increase(startTime);
	}

	public void decrease(long endTime, long startTime) {
		decrease(startTime);
	}

	public String toString() {
		return (fShouldBeConsumedOnRead ? "consumed" : "kept") + ';' + fLastTime;
	}
}
