/*
 * Stand-in for the StandbySoft date components (com.standbysoft.component.date), which no registry
 * serves: the members the console calls, written from its callers.
 */
package com.standbysoft.component.date.event;

import java.util.Date;
import java.util.EventObject;

/**
 * A change of the date selected in a date component (the source).
 */
public class DateSelectionEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final Date fOldDate;

	private final Date fNewDate;

	public DateSelectionEvent(Object source, Date oldDate, Date newDate)
	{
		super(source);
		fOldDate = oldDate;
		fNewDate = newDate;
	}

	public Date getOldDate()
	{
		return fOldDate == null ? null : new Date(fOldDate.getTime());
	}

	public Date getNewDate()
	{
		return fNewDate == null ? null : new Date(fNewDate.getTime());
	}
}
