package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.List;

/*
 * This is for Strings recorded on every event, for every wide-set harvesting period
 */

public class StringEveryEventGatherer extends AEveryEventGatherer
{

	/**
	 * @param typeCookie describes the type of the data being gathered
	 *  by this gatherer
	 * @param startTimestamp is the timestamp to mark as the beginning of the
	 *  gathering process.
	 */
	public StringEveryEventGatherer(int typeCookie, long startTimestamp)
	{
		super(typeCookie, startTimestamp);
		Assertion.wilyAssert(false);
		// The list is sized to the limit, since clearOnInsert keeps it from growing past that.
		fAccumulatedStrings = new ArrayList(kAccumulatedStringsLimit);
	}
	
	public synchronized void addString(String newString)
	{
		// Trimming happens before the add. With 5 strings held, the oldest is dropped and the new
		// one added, leaving 5.
		clearOnInsert();
		fAccumulatedStrings.add(newString);
		noteDataIsPresent();
		newDataPointsReceived();
	}

	protected ATimeslicedValue [] doHarvestEveryEventArray(long when, BlameStackSnapshot blameStack)
	{
		ATimeslicedValue [] resultArray;

		if (isDataAbsent())
		{
			resultArray = new ATimeslicedValue [1];
			resultArray [0] = new StringTimeslicedValue(
				getESETypeCookie(),
				getStartTimestampInMillis(),
				when,
				blameStack,
				true);
		}
		else
		{
			// Data is present but no strings are held, so a single value not marked absent is
			// harvested.
			if (fAccumulatedStrings.size() == 0)
			{
				//data is present but no strings are held: harvest a single value
				//that is not marked absent
				resultArray = new ATimeslicedValue [1];
				resultArray [0] = new StringTimeslicedValue(
					getESETypeCookie(),
					getStartTimestampInMillis(),
					when,
					blameStack,
					false);
			}
			else
			{
				resultArray = new ATimeslicedValue [fAccumulatedStrings.size()];

				// One harvested value is produced per held string, oldest first.
				for (int x = 0; x < fAccumulatedStrings.size(); x++)
				{
					resultArray[x] = new StringTimeslicedValue(
						getESETypeCookie(),
						getStartTimestampInMillis(),
						when,
						blameStack,
						(String) fAccumulatedStrings.get(x));
				}
			}
		}

		return resultArray;
	}

	protected void doResetEveryEventGatherer(long when)
	{
		//the strings are not cleared now, but on the next insert
		fClearStringsOnNextInsert = true;
	}

	protected void doReinitialize()
	{
		//nothing to reinitialize ...
	}

	/**
	 * When a StringEveryEventGatherer is reset, it does not clear the strings
	 * right away; they are cleared on the next insert instead.  Otherwise,
	 * once the limit is reached, the oldest string is dropped.
	 */
	private void clearOnInsert()
	{
		if (fClearStringsOnNextInsert)
                {
			fClearStringsOnNextInsert = false;
                        fAccumulatedStrings.clear();
                }
		else
                {
			// At or over the limit, the string at index 0 is removed. For example, at size 5,
			// index 0 goes.
			if (fAccumulatedStrings.size() >= kAccumulatedStringsLimit)
	                        fAccumulatedStrings.remove(0);
                }
	}

	protected void doAcceptAggregateTimeslicedValue(IMetricDataValue value) throws IncompatibleTypesException
	{
		// An aggregate with no data points adds nothing. Any other aggregate adds its string as a
		// new event.
		if (value.getDataPointCount() != 0)
		{
			StringTimeslicedValue stringValue = StringTimeslicedValue.checkedCast(value);
			addString(stringValue.getString());
		}
	}
	
	private List /* <String> */ fAccumulatedStrings;
	private boolean fClearStringsOnNextInsert;
	/**
	 * This is the most strings held at once; the oldest is dropped beyond it.
	 */
	public static final int kAccumulatedStringsLimit = 5;
}
