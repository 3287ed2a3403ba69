package com.dorratra.reporting.common.attrs;

import com.dorratra.reporting.common.AttributeValidationException;
import com.dorratra.util.datetime.DateFormatException;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * A point in time, stored as its epoch milliseconds; unset (or -1) means none.
 */
public class TimeAttribute extends AttributeRec
{
	private static final long serialVersionUID = 1L;

	public TimeAttribute(String id, String displayName, String tooltip, boolean dataAttribute)
	{
		super(id, displayName, tooltip, dataAttribute, null);
	}

	/**
	 * @return the time, or null when there is none
	 */
	public Date getDateValue()
	{
		Long millis = (Long) getEffectiveValue();
		return millis == null ? null : new Date(millis.longValue());
	}

	/**
	 * @param date the time, or null for none
	 * @throws DateFormatException if the time is before 1970 (negative times stand for none)
	 */
	public void setDateValue(Date date) throws DateFormatException
	{
		if (date != null && date.getTime() < 0)
		{
			throw new DateFormatException(DateFormat.getDateTimeInstance().format(date));
		}
		setNativeValue(date == null ? null : String.valueOf(date.getTime()));
	}

	/**
	 * @return the epoch milliseconds (a Long), or null when there is no time
	 */
	public Object getEffectiveValue()
	{
		String value = getNativeValue();
		if (value == null || value.length() == 0 || value.equals("-1"))
		{
			return null;
		}
		return Long.valueOf(value);
	}

	public String getDisplayValue()
	{
		Date date = getDateValue();
		return date == null ? "" : DateFormat.getDateTimeInstance().format(date);
	}

	public void setDisplayValue(String value) throws AttributeValidationException
	{
		try
		{
			setDateValue(value == null || value.trim().length() == 0 ? null : DateFormat.getDateTimeInstance().parse(value));
		}
		catch (ParseException e)
		{
			throw new AttributeValidationException(value);
		}
		catch (DateFormatException e)
		{
			throw new AttributeValidationException(e.getMessage());
		}
	}

	public AttributeRec copy()
	{
		TimeAttribute copy = new TimeAttribute(getId(), getDisplayName(), getTooltip(), isDataAttribute());
		copyValueTo(copy);
		return copy;
	}
}
