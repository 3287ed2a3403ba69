package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

/*
 * This gatherer returns some string constant.
 */

public class StringConstantGatherer extends AConstantGatherer
{
	private String fValue;
	
	/**
	 * @param typeCookie describes the type of the data being gathered
	 *  by this gatherer
	 * @param startTimestamp is the timestamp to mark as the beginning of the
	 *  gathering process.
	 */
	public StringConstantGatherer(int typeCookie, long startTimestamp)
	{
		super(typeCookie, startTimestamp);
		Assertion.wilyAssert(false);
	}
	
	public StringConstantGatherer(int typeCookie, long startTimestamp, String constantValue)
	{
		this(typeCookie, startTimestamp);
		// Data is marked present here, so a harvest returns the constant even if it is null.
		noteDataIsPresent();
		setStringValue(constantValue);
	}

	public String getStringValue()
	{
		return fValue;
	}
	
	public void setStringValue(String newValue)
	{
		// Setting a string does not mark data present.
		fValue = newValue;
	}

	protected ATimeslicedValue doConstantHarvest(long when, BlameStackSnapshot blameStack)
	{
		// In this class, only the three-argument constructor marks data present.
		if (isDataAbsent())
		{
			return new StringTimeslicedValue(
				getESETypeCookie(),
				getStartTimestampInMillis(),
				when,
				blameStack,
				true);
		}

		return new StringTimeslicedValue(
			getESETypeCookie(),
			getStartTimestampInMillis(),
			when,
			blameStack,
			getStringValue());
	}

	/**
	 * Basically just sets the value to the last-received string.
	 */
	protected void doAcceptAggregateTimeslicedValue(IMetricDataValue value) throws IncompatibleTypesException
	{
		// An aggregate with no data points leaves the current string unchanged.
		if (value.getDataPointCount() != 0)
		{
			StringTimeslicedValue typedValue = StringTimeslicedValue.checkedCast(value);
			setStringValue(typedValue.getString());
		}
	}

}
