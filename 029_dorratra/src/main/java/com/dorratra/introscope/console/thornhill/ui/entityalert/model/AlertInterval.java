/*
 * Alert evaluation interval held as a count plus a unit (seconds, minutes or hours); it can be
 * built from a metric Frequency in the coarsest unit that divides it evenly, checked for validity,
 * compared by value and converted back to seconds.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.wilyassert.Assertion;

public class AlertInterval
{
	protected AlertIntervalUnitType fIntervalUnitType;
	protected Integer fIntervalCount;
	
	/**
	 * Default of 15 seconds returned by getDefaultAlertInterval; every call gets this same
	 * instance.
	 */
	private static final AlertInterval kDefaultInterval = new AlertInterval(Integer.valueOf(15), AlertIntervalUnitType.SECONDS);

	public AlertInterval(Frequency frequency)
	{
		int seconds = frequency.getPeriodInSeconds();
		// Picks the largest unit that divides the period exactly: 90 s stays 90 SECONDS, 120 s
		// becomes 2 MINUTES, 5400 s becomes 90 MINUTES and 7200 s becomes 2 HOURS; a period of 0
		// falls through to 0 HOURS.
		if(seconds % 60 !=0)
		{
			fIntervalCount = seconds;
			fIntervalUnitType = AlertIntervalUnitType.SECONDS;
		}
		else
		{
			int minutes = seconds/60;
			if(minutes % 60 !=0)
			{
				fIntervalCount = minutes;
				fIntervalUnitType = AlertIntervalUnitType.MINUTES;
			}
			else
			{
				int hours = minutes/60;
				fIntervalCount = hours;
				fIntervalUnitType = AlertIntervalUnitType.HOURS;
			}
		}
	}

	public AlertInterval(Integer intervalCount, AlertIntervalUnitType intervalUnitType)
	{
		fIntervalCount = intervalCount;
		fIntervalUnitType = intervalUnitType;
	}

	public AlertInterval(AlertInterval copy)
	{
		// A null copy leaves both fields null, so isValid returns false for the result.
		if ( copy == null )
		{
			return;
		}
		fIntervalCount = copy.getIntervalCount();
		fIntervalUnitType = copy.getIntervalUnitType();
	}

	public static AlertInterval getDefaultAlertInterval()
	{
		return kDefaultInterval;
	}

	public AlertIntervalUnitType getIntervalUnitType()
	{
		return fIntervalUnitType;
	}
	
	public void setIntervalUnitType( AlertIntervalUnitType intervalUnitType )
	{
		fIntervalUnitType = intervalUnitType;
	}

	public Integer getIntervalCount()
	{
		return fIntervalCount;
	}

	public void setIntervalCount( Integer intervalCount )
	{
		fIntervalCount = intervalCount;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result =1;
		result = prime * result + fIntervalCount;
		result = prime * result + fIntervalUnitType.ordinal();
		return result;
	}

	/**
	 * Return true if an AlertInterval is valid.
	 * 
	 * @return true if the AlertInterval object is valid (intervalCount is greater than zero,
	 * intervalUnit type is valid)
	 */
	public boolean isValid()
	{
		// Valid only with both parts set and a count of at least 1.
		if ( fIntervalCount == null || fIntervalUnitType == null )
		{
			return false;
		}
		if ( fIntervalCount.intValue() <= 0 )
		{
			return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj )
		{
			return true;
		}
		if ( !(obj instanceof AlertInterval) )
		{
			return false;
		}
		AlertInterval other = (AlertInterval) obj;
		if ( other.getIntervalCount() == null )
		{
			if ( fIntervalCount != null )
			{
				return false;
			}
		}
		else if ( !(other.getIntervalCount().equals(fIntervalCount)) )
		{
			return false;
		}
		// Unit types are enum constants, so identity comparison suffices.
		if ( other.getIntervalUnitType() == fIntervalUnitType )
		{
			return true;
		}
		return false;
	}
	
	
	/**
	 * Convert the alert interval to seconds.
	 * @return Alert interval in seconds.
	 */
	public long toSeconds()
	{
		// Multiplies the count by the unit length, so 2 MINUTES gives 120 and 3 HOURS gives 10800.
		switch ( fIntervalUnitType )
		{
			case SECONDS:
				return fIntervalCount.intValue();
			case MINUTES:
				return fIntervalCount.intValue() * 60;
			case HOURS:
				return fIntervalCount.intValue() * 60 * 60;
			default:
				Assertion.wilyFail();
				return 0;
		}
	}
}
