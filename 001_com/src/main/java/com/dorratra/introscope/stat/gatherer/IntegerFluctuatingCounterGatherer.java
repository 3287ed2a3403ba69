/*
 * Tracks an integer counter that can move up or down, keeping its current value plus the lowest
 * and highest values seen since the last reset. Every synchronized mutator funnels into
 * setValueUnsync, which stores the value, widens the bounds, counts the point and flags new data.
 * Accepting an aggregate instead replaces the value with the aggregate's and adds its point count.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

public class IntegerFluctuatingCounterGatherer extends AIntegerCombiningGatherer
{
	private int fValue;
	private int fMinimum;
	private int fMaximum;
	
	public IntegerFluctuatingCounterGatherer(int typeCookie,long startTimestamp)
	{
		super(typeCookie,startTimestamp);
		Assertion.wilyAssert(false);
	}
	
	public int getIntValue()
	{
		return fValue;
	}
	
	public int getIntMinimum()
	{
		return fMinimum;
	}
	
	public int getIntMaximum()
	{
		return fMaximum;
	}
	
	protected void directSetIntValue(int value)
	{
		fValue = value;
	}
	
	protected void directSetIntMinimum(int minimum)
	{
		fMinimum = minimum;
	}
	
	protected void directSetIntMaximum(int maximum)
	{
		fMaximum = maximum;
	}
	
	public synchronized void setValue(int value)
	{
		setValueUnsync(value);
	}
	
	/**
	 * increment, decrement, add and subtract each read and write the value inside one synchronized
	 * call, so another synchronized mutator on this object cannot interleave with the update.
	 */
	public synchronized void increment()
	{
		setValueUnsync(getIntValue()+1);
	}

	public synchronized void decrement()
	{
		setValueUnsync(getIntValue()-1);
	}

	public synchronized void add(int delta)
	{
		setValueUnsync(getIntValue()+delta);
	}
	
	public synchronized void subtract(int delta)
	{
		setValueUnsync(getIntValue()-delta);
	}
	
	protected void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue typedAggregate)
	{
		// The aggregate's value replaces the current one rather than being added to it.
		directSetIntValue(typedAggregate.getValue());
		syncAggregateBounds(typedAggregate);	
		addToDataPointCount(typedAggregate.getDataPointCount());
	}
	
	private void setValueUnsync(int value)
	{
		directSetIntValue(value);
		syncSinglePointBounds(value);
		incrementDataPointCountNonSync();
		noteDataIsPresent();
		newDataPointsReceived();
	}
	
	/**
	 * A reset keeps the current value and collapses both bounds onto it, so a counter at 7 starts
	 * the next interval with minimum and maximum of 7.
	 */
	protected void doResetCombiningGatherer(long when)
	{
		resetMinAndMax();
	}
	
	protected void doReinitializeCombiningGatherer()
	{
		// The value is zeroed first, so resetMinAndMax then collapses both bounds to 0.
		directSetIntValue(0);
		resetMinAndMax();
	}
	
	private void resetMinAndMax()
	{
		directSetIntMinimum(getIntValue());
		directSetIntMaximum(getIntValue());		
	}

}
