package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

/**
 * This gatherer will only increase and it does its
 * aggregation by taking the maximum during the timeslice and then stomping
 * on the single value accumulated at the aggregation level.
 */
public class LongMonotonicallyIncreasingCounterGatherer extends ALongCombiningGatherer
{
	private long fValue;
	private long fMinimum;

	// TODO: does this get used in correct situations?

	public LongMonotonicallyIncreasingCounterGatherer(int typeCookie, long startTimestamp)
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
		// There is no separate maximum field; the maximum always reads the current value.
		return getLongValue();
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
		Assertion.wilyAssert(false);
	}

	// public

	/**
	 * If your value is less than your previous value, your gatherer
	 * isn't monotonically increasing.  You should not use this gatherer.
	 */
	// TODO: Should we put in code that detects decreasing values, and then
	// automatically retrofit the data gatherer to be a non-monotonic counter?
	public synchronized void setValue(long value)
	{
		setValueUnsync(value);
	}

	public synchronized void increment()
	{
		// Read and write happen under one monitor, so concurrent increments are not lost.
		setValueUnsync(getLongValue() + 1);
	}

	public synchronized void add(long delta)
	{
		Assertion.wilyAssert(false);
		setValueUnsync(getLongValue() + delta);
	}

	/**
	 * Basically, it sets the value to the value encountered.  But if
	 * the value encountered is zero, we just leave it, not setting anything.
	 */
	protected void doAcceptAggregateLongTimeslicedValue(LongTimeslicedValue typedAggregate)
	{
		// An aggregate whose value is 0 is ignored entirely, including its data point count.
		if (typedAggregate.getValue() != 0)
		{
			// The aggregated value overwrites the current one rather than adding to it.
			directSetLongValue(typedAggregate.getValue());
			syncAggregateBounds(typedAggregate);
			addToDataPointCount(typedAggregate.getDataPointCount());
		}
	}

	// private

	private void setValueUnsync(long value)
	{
		Assertion.wilyAssert(false);
		//TODO: Should we be reporting here, notifying in some way that a law is being violated?
		directSetLongValue(value);
		syncSinglePointBounds(value);
		incrementDataPointCountNonSync();
		noteDataIsPresent();
	}

	/**
	 * Nothing is cleared at a timeslice boundary, so the counter carries on across timeslices.
	 */
	protected void doResetCombiningGatherer(long when)
	{
	}

	protected void doReinitializeCombiningGatherer()
	{
		// Only reinitialization returns the counter and its minimum to 0.
		directSetLongValue(0);
		directSetLongMinimum(0);
	}

}
