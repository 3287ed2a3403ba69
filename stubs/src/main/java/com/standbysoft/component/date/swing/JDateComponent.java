/*
 * Stand-in for the StandbySoft date components (com.standbysoft.component.date), which no registry
 * serves: the members the console calls, written from its callers.
 */
package com.standbysoft.component.date.swing;

import com.standbysoft.component.date.event.DateSelectionEvent;
import com.standbysoft.component.date.event.DateSelectionListener;

import java.util.Date;

import javax.swing.JPanel;

/**
 * Base of the date components: a panel that holds a selected date and tells its listeners when it
 * changes.
 */
public abstract class JDateComponent extends JPanel
{
	private static final long serialVersionUID = 1L;

	private Date fSelectedDate = new Date();

	protected JDateComponent()
	{
	}

	public Date getSelectedDate()
	{
		return fSelectedDate == null ? null : new Date(fSelectedDate.getTime());
	}

	public void setSelectedDate(Date date)
	{
		Date old = fSelectedDate;
		fSelectedDate = date == null ? null : new Date(date.getTime());
		if (old == null ? date != null : !old.equals(date))
		{
			selectedDateChanged();
			fireDateSelectionChanged(old, fSelectedDate);
		}
	}

	/**
	 * Lets a subclass show the new selected date before the listeners are told.
	 */
	protected void selectedDateChanged()
	{
	}

	public void addDateSelectionListener(DateSelectionListener l)
	{
		listenerList.add(DateSelectionListener.class, l);
	}

	public void removeDateSelectionListener(DateSelectionListener l)
	{
		listenerList.remove(DateSelectionListener.class, l);
	}

	protected void fireDateSelectionChanged(Date oldDate, Date newDate)
	{
		DateSelectionEvent event = new DateSelectionEvent(this, oldDate, newDate);
		DateSelectionListener[] listeners = listenerList.getListeners(DateSelectionListener.class);
		for (int i = 0; i < listeners.length; i++)
		{
			listeners[i].dateSelectionChanged(event);
		}
	}
}
