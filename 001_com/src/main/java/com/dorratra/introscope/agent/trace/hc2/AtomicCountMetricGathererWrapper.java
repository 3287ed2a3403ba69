/*
 * Counts concurrent entries: increase and decrease step a value stored alongside its entry count,
 * and each new value widens the recorded minimum and maximum. Both increase and decrease also pass
 * the start time to the base class's combineTime. getThreadSafeBookmark builds a new wrapper from
 * the current pairs, and merge folds another wrapper's value and count into this one. Merging with
 * any other gatherer type throws.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.DoubleIntInLong;
import com.dorratra.introscope.agent.trace.cas.ICASSharedElement;
import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;

/**
 * This metric gatherer keeps its value and the entry count together in one
 * DoubleIntInLong, and the minimum and maximum in another.
 */
public class AtomicCountMetricGathererWrapper extends BaseMetricGathererWrapper implements ICASSharedElement {

	/**
	 * First half is the value returned by getValue, second half the count returned by getCount.
	 */
	private final DoubleIntInLong valueAndCount;
	/**
	 * First half is the minimum and second half the maximum, as getMinimum and getMaximum read
	 * them.
	 */
	private final DoubleIntInLong minAndMax;

	/**
	 * @param shouldBeConsumedOnRead
	 */
	protected AtomicCountMetricGathererWrapper(boolean shouldBeConsumedOnRead) {
		super(shouldBeConsumedOnRead);
		valueAndCount = new DoubleIntInLong();
		minAndMax = new DoubleIntInLong();
	}

	/**
	 * @param shouldBeConsumedOnRead
	 * @param valueAndCountSource
	 * @param minAndMaxSource
	 */
	public AtomicCountMetricGathererWrapper(boolean shouldBeConsumedOnRead, DoubleIntInLong valueAndCountSource,
			DoubleIntInLong minAndMaxSource) {
		super(shouldBeConsumedOnRead);
		this.valueAndCount = new DoubleIntInLong(valueAndCountSource);
		this.minAndMax = new DoubleIntInLong(minAndMaxSource);
	}

	public ISharedElement getThreadSafeBookmark() {
		// copies the current value/count and min/max into a new element
		return new AtomicCountMetricGathererWrapper(this.shouldBeConsumendOnRead(), valueAndCount, minAndMax);
	}

	@Override
	public void merge(IGathererElement other) {
		// Only another wrapper of this class can be merged; anything else throws a
		// RuntimeException.
		if (other instanceof AtomicCountMetricGathererWrapper) {
			DoubleIntInLong otherValueAndCount = new DoubleIntInLong(((AtomicCountMetricGathererWrapper) other).valueAndCount);
			int otherCount = otherValueAndCount.getSecond();
			// nothing to merge if the other element has no counts
			if (otherCount == 0) {
				return;
			}
			int otherValue = otherValueAndCount.getFirst();

			// For example, this value 3 with count 2 merged with other value 4 with count 5 gives
			// value 7 with count 7.
			int mergedCount = valueAndCount.getSecond() + otherCount;
			int mergedValue = valueAndCount.getFirst() + otherValue;
			valueAndCount.set(mergedValue, mergedCount);

			long otherMin = other.getMinimum();
			long otherMax = other.getMaximum();
			// The other's minimum and maximum are compared with the merged value, and this
			// wrapper's own earlier bounds remain in minAndMax.
			updateMinMax(otherMin, otherMax, mergedValue);
		} else {
			throw new RuntimeException("Cannot merge atomic with " + other.getClass());
		}
	}

	/**
	 * Min gets the lower of merged value and other min, max the higher, each passed to setMinMax;
	 * for merged value 7 with other min 2 and max 5 the proposals are 2 and 7. The int casts
	 * truncate values beyond int range.
	 */
	private void updateMinMax(long otherMin, long otherMax, long mergedValue) {
		long proposedMin = (mergedValue < otherMin ? mergedValue : otherMin);
		long proposedMax = (mergedValue > otherMax ? mergedValue : otherMax);

		minAndMax.setMinMax((int) proposedMin);

		minAndMax.setMinMax((int) proposedMax);
	}

	public void combineValue(long value) {
		// The long is cast to int before adding, and the sum returned by add feeds the min/max
		// tracking.
		int newValue = valueAndCount.add((int) value);
		minAndMax.setMinMax(newValue);
	}

	public long getValue() {
		return valueAndCount.getFirst();
	}

	public long getCount() {
		return valueAndCount.getSecond();
	}

	public IGathererElement getInstance() {
		return new AtomicCountMetricGathererWrapper(this.shouldBeConsumendOnRead());
	}

	public long getMaximum() {
		return minAndMax.getSecond();
	}

	public long getMinimum() {
		return minAndMax.getFirst();
	}

	public void reset() {
		valueAndCount.reset();
		minAndMax.reset();
	}

	/**
	 * Steps the value down by one, records the new value in min/max, then adds the start time
	 * through combineTime.
	 */
	public void decrease(long startTime) {
		int newValue = valueAndCount.decrease();
		minAndMax.setMinMax(newValue);
		combineTime(startTime);
	}

	public void increase(long startTime) {
		int newValue = valueAndCount.increase();
		minAndMax.setMinMax(newValue);
		combineTime(startTime);
	}

	/**
	 * Both casts succeed because getInstance returns this class, which implements
	 * ICASSharedElement and so ISharedElement.
	 */
	public ICASSharedElement getCASInstance() {
		return (ICASSharedElement) getInstance();
	}

	public ISharedElement getSharedElementInstance() {
		return (ISharedElement) getInstance();
	}

	/**
	 * Clears only the bounds; value and count are kept.
	 */
	public void resetMinMax() {
		minAndMax.reset();
	}

	/**
	 * The value changes only through increase, decrease, combineValue, merge and reset, so this
	 * setter is ignored.
	 */
	@Override
	public void setValue(long value) {
		// no-op
	}

	@Override
	public void increase(long endTime, long startTime) {
		increase(startTime);
	}

	@Override
	public void decrease(long endTime, long startTime) {
		decrease(startTime);
	}

}
