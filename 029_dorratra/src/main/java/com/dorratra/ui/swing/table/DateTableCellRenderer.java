/*
 * Formats cell values of Date or Number with the given DateFormat; a Number is read as
 * milliseconds since the epoch and anything else goes to the superclass.
 */
package com.dorratra.ui.swing.table;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows dates in a format.
 */
public class DateTableCellRenderer
	extends TooltipSavyTableCellRenderer
{
	private static final long serialVersionUID = -4103826564315094735L;

	private final DateFormat fFormat;

	public DateTableCellRenderer(DateFormat format)
	{
		fFormat = format;
	}

	protected void setValue(Object value)
	{
		if (value instanceof Date)
		{
			setText(fFormat.format((Date) value));
		}
		else if (value instanceof Number)
		{
			// A Number becomes a Date of that many milliseconds since the epoch, so 0 shows the
			// start of 1970 UTC in the format's time zone.
			setText(fFormat.format(new Date(((Number) value).longValue())));
		}
		else
		{
			super.setValue(value);
		}
	}
}
