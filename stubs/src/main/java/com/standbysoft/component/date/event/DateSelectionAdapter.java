/*
 * Stand-in for the StandbySoft date components (com.standbysoft.component.date), which no registry
 * serves: the members the console calls, written from its callers.
 */
package com.standbysoft.component.date.event;

/**
 * A date selection listener that does nothing; subclasses handle the changes they want.
 */
public class DateSelectionAdapter implements DateSelectionListener
{
	public void dateSelectionChanged(DateSelectionEvent e)
	{
	}
}
