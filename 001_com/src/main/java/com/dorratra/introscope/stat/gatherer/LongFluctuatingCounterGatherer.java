package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

/**
 * This is like LongMonotoniallyIncreasingCounterGatherer, except the value
 * can increase or decrease either via an increment/decrement operation or via
 * arbitrary setting of the value.  The min and max values returned by harvest
 * are the min and max values that occurred within the timeslice, not since the
 * gatherer came into existence.
 */
public class LongFluctuatingCounterGatherer extends ALongCombiningGatherer
{
	private long fValue;
	private long fMinimum;
	private long fMaximum;

	// TODO: does this get used in sane situations?

	public LongFluctuatingCounterGatherer(int typeCookie, long startTimestamp)
	{
		super(typeCookie, startTimestamp);
	}

	// LongValuedGatherer protocol

	public long getLongValue()
	{
		return fValue;
	}

	public long getLongMinimum()
	{
		return fMinimum;
	}

	public long getLongMaximum()
	{
		return fMaximum;
	}

	// LongCombiningGatherer protocol

	protected void directSetLongValue(long value)
	{
		fValue = value;
	}

	protected void directSetLongMinimum(long minimum)
	{
		fMinimum = minimum;
	}

	protected void directSetLongMaximum(long maximum)
	{
		fMaximum = maximum;
	}

	// LongCounterGatherer protocol

	public synchronized void setValue(long value)
	{
		setValueUnsync(value);
	}

	public synchronized void increment()
	{
		// Read and write happen under the same monitor, so concurrent increments are not lost.
		// Every mutator goes through setValueUnsync, so each call counts as one data point.
		setValueUnsync(getLongValue() + 1);
	}

	public synchronized void decrement()
	{
		setValueUnsync(getLongValue() - 1);
	}

	public synchronized void add(long delta)
	{
		setValueUnsync(getLongValue() + delta);
	}

	public synchronized void subtract(long delta)
	{
		setValueUnsync(getLongValue() - delta);
	}

	/**
	 * Sets the value to the aggregate's value and merges the aggregate's
	 * minimum and maximum into the bounds of the timeslice.
	 */
	protected void doAcceptAggregateLongTimeslicedValue(LongTimeslicedValue typedAggregate)
	{
		// The aggregate's value replaces the current one rather than adding to it. Its min and max
		// are merged into this timeslice's bounds.
		directSetLongValue(typedAggregate.getValue());
		syncAggregateBounds(typedAggregate);
		addToDataPointCount(typedAggregate.getDataPointCount());
	}

	// private

	private void setValueUnsync(long value)
	{
		// The value is stored first, then the bounds, so setValue(5) followed by increment()
		// leaves value 6 and adds two data points.
		directSetLongValue(value);
		syncSinglePointBounds(value);
		incrementDataPointCountNonSync();
		noteDataIsPresent();
	}

	protected void doResetCombiningGatherer(long when)
	{
		resetMinAndMax();
	}

	protected void doReinitializeCombiningGatherer()
	{
		// The value must be zeroed before resetMinAndMax, because that method copies the current
		// value into both bounds.
		directSetLongValue(0);
		resetMinAndMax();
	}

	/**
	 * When a timeslice is reset, we set min and max to the current data value.
	 * This is to look at the data from the perspective of a single timeslice,
	 * rather than since the gatherer came into existence.
	 */
	private void resetMinAndMax()
	{
		// Both bounds restart at the carried-over value. For example, a value of 7 at the boundary
		// gives min 7 and max 7 until the value next changes.
		directSetLongMinimum(getLongValue());
		directSetLongMaximum(getLongValue());
	}

}
