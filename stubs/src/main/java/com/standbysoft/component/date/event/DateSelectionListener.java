/*
 * Stand-in for the StandbySoft date components (com.standbysoft.component.date), which no registry
 * serves: the members the console calls, written from its callers.
 */
package com.standbysoft.component.date.event;

import java.util.EventListener;

/**
 * Listens to the date selected in a date component.
 */
public interface DateSelectionListener extends EventListener
{
	public void dateSelectionChanged(DateSelectionEvent e);
}
