package com.dorratra.introscope.console.thornhill.manager.calculator;

import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;

/**
 * An adapter for classes that listen to calculator manager events.
 * 
 */
public class CalculatorManagerEventAdapter extends GizmoManagerEventAdapter
{
	/**
	 * Every event CalculatorManager allocates is a ThornhillCalculatorEvent, so this cast holds
	 * for its events.
	 */
	public ThornhillCalculatorEvent castThornhillEventToThornhillCalculatorEvent(ThornhillConstructEvent event)
	{
		return (ThornhillCalculatorEvent) event;
	}
}
