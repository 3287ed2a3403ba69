/*
 * Gives listeners of calculator events a helper that narrows a generic construct event to a
 * ThornhillCalculatorEvent.
 */
package com.dorratra.introscope.console.thornhill.manager.calculator;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;

/**
 * An adapter for classes that listen to calculator events.
 * 
 */
public class ThornhillCalculatorEventAdapter extends ConstructEventAdapter
{
	/**
	 * Throws ClassCastException if the event is not a ThornhillCalculatorEvent.
	 */
	public ThornhillCalculatorEvent castThornhillEventToThornhillCalculatorEvent(ThornhillConstructEvent event)
	{
		return (ThornhillCalculatorEvent) event;
	}
}
