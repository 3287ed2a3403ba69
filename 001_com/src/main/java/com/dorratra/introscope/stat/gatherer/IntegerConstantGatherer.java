/*
 * Holds one int for a constant integer metric and turns it into an IntegerTimeslicedValue at
 * harvest. The three-argument constructor stores an initial value and marks data present. Each
 * accepted aggregate overwrites the value, so the last one wins.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

public class IntegerConstantGatherer extends AConstantGatherer
{
	private int fValue;
	
	public IntegerConstantGatherer(int typeCookie,long startTimestamp)
	{
		super(typeCookie,startTimestamp);
		Assertion.wilyAssert(false);
	}
	
	public IntegerConstantGatherer(int typeCookie,long startTimestamp,int constantValue)
	{
		this(typeCookie,startTimestamp);
		noteDataIsPresent();
		setIntValue(constantValue);
	}
	
	public int getIntValue()
	{
		return fValue;
	}
	
	private void setIntValue(int newValue)
	{
		fValue = newValue;
	}
	
	protected ATimeslicedValue doConstantHarvest(long when,BlameStackSnapshot blameStack)
	{
		// With no data present the harvest is an absent value with no number; otherwise it carries
		// the stored int. Either way it spans the start timestamp to when.
		if ( isDataAbsent() )
		{
			return new IntegerTimeslicedValue(getESETypeCookie(),getStartTimestampInMillis(),when,blameStack,true);
		}
		else
		{
			return new IntegerTimeslicedValue(getESETypeCookie(),getStartTimestampInMillis(),when,blameStack,getIntValue());
		}			
	}
	
	protected void doAcceptAggregateTimeslicedValue(IMetricDataValue value) throws IncompatibleTypesException
	{
		// checkedCast may raise IncompatibleTypesException for a non-integer value, before the
		// stored value is touched.
		IntegerTimeslicedValue typedValue = IntegerTimeslicedValue.checkedCast(value);
		setIntValue(typedValue.getValue());
	}

}
