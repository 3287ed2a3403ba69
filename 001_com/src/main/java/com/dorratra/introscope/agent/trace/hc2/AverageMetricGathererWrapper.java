package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;

/**
 * Gathers the data points of an average, such as a response time: their sum, count, minimum and
 * maximum. The value is the sum; getAverage gives the average reported.
 */
public class AverageMetricGathererWrapper extends MetricGathererWrapper {

	private static final AverageMetricGathererWrapper kConsumedInstancer = new AverageMetricGathererWrapper(true);
	private static final AverageMetricGathererWrapper kNonConsumedInstancer = new AverageMetricGathererWrapper(false);

	private long fSum;
	private long fCount;
	private long fMinimum;
	private long fMaximum;

	/**
	 * Always returns one of the two static instances; repositories make their elements from it.
	 */
	public static AverageMetricGathererWrapper getFactory(boolean shouldBeConsumed) {
		return shouldBeConsumed ? kConsumedInstancer : kNonConsumedInstancer;
	}

	private AverageMetricGathererWrapper(boolean shouldBeConsumedOnRead) {
		super(shouldBeConsumedOnRead);
	}

	/**
	 * One data point, e.g. 120 ms: the sum grows by it, the count by one, and the bounds widen to
	 * it.
	 */
	public void combineValue(long value) {
		if (fCount == 0) {
			fMinimum = value;
			fMaximum = value;
		} else {
			if (value < fMinimum) {
				fMinimum = value;
			}
			if (value > fMaximum) {
				fMaximum = value;
			}
		}
		fSum += value;
		fCount++;
	}

	public long getValue() {
		return fSum;
	}

	/**
	 * @return the sum divided by the count, rounded down; 0 without data points.
	 */
	public long getAverage() {
		return fCount == 0 ? 0 : fSum / fCount;
	}

	public long getCount() {
		return fCount;
	}

	public long getMinimum() {
		return fMinimum;
	}

	public long getMaximum() {
		return fMaximum;
	}

	/**
	 * An element without data points adds nothing, so its zero bounds do not count.
	 */
	protected void specificCombine(ISharedElement offered) {
		long count = offered.getCount();
		if (count == 0) {
			return;
		}
		if (fCount == 0 || offered.getMinimum() < fMinimum) {
			fMinimum = offered.getMinimum();
		}
		if (fCount == 0 || offered.getMaximum() > fMaximum) {
			fMaximum = offered.getMaximum();
		}
		fSum += offered.getValue();
		fCount += count;
	}

	/**
	 * A step up is a data point of 1.
	 */
	protected void increase() {
		combineValue(1);
	}

	/**
	 * A step down is a data point of -1.
	 */
	protected void decrease() {
		combineValue(-1);
	}

	public void reset() {
		fSum = 0;
		fCount = 0;
		fMinimum = 0;
		fMaximum = 0;
	}

	/**
	 * The sum and count stay, so the average goes on; the bounds close in on it.
	 */
	public void resetMinMax() {
		fMinimum = getAverage();
		fMaximum = getAverage();
	}

	public IGathererElement getInstance() {
		return new AverageMetricGathererWrapper(shouldBeConsumendOnRead());
	}

	public ISharedElement getSharedElementInstance() {
		return new AverageMetricGathererWrapper(shouldBeConsumendOnRead());
	}

	public String toString() {
		return super.toString() + ';' + fSum + ";" + fCount + ";" + fMaximum + ";" + fMinimum;
	}
}
