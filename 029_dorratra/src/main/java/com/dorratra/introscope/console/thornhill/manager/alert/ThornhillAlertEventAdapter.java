package com.dorratra.introscope.console.thornhill.manager.alert;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;

/**
 * Provide a typed callback interface for alert events
 *
 */
public class ThornhillAlertEventAdapter extends ConstructEventAdapter implements IThornhillAlertEventListener
{
	/**
	 * Provide access to the typed event
	 */
	public ThornhillAlertEvent castThornhillEventToThornhillAlertEvent( ThornhillConstructEvent event )
	{
		// Throws ClassCastException for events of other construct types; a null event comes back
		// as null.
		return((ThornhillAlertEvent)event);
	}
}
