package com.dorratra.introscope.console.thornhill.manager.alertaction;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;

/**
 * Class ThornhillAlertActionEventAdapter is a ConstructEventAdapter for alert action events.
 */
public class ThornhillAlertActionEventAdapter extends ConstructEventAdapter
	{
		/**
		 * Method castThornhillEventToThornhillAlertActionEvent receives a ThornhillConstructEvent
		 * and casts it to a ThornhillAlertActionEvent.
		 *
		 * @param thornhillEvent the ThornhillConstructEvent to be cast.
		 * @return the casted value of the given event.
		 */
		public ThornhillAlertActionEvent castThornhillEventToThornhillAlertActionEvent (final ThornhillConstructEvent thornhillEvent)
			{
				// No type check is made. An event of any other kind throws ClassCastException
				// here, so only alert action events may be routed to this method.
				return (ThornhillAlertActionEvent)thornhillEvent;
			}
	}
