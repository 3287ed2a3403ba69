/*
 * Lets alert manager listeners narrow a construct event to ThornhillAlertEvent, the type
 * AlertManager's event factories create. Any other event type makes the cast throw.
 */
package com.dorratra.introscope.console.thornhill.manager.alert;

import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;

/**
 * Provide a typed callback interface for alert manager events
 *
 */
public class AlertManagerEventAdapter extends GizmoManagerEventAdapter
{
	public ThornhillAlertEvent castThornhillEventToThornhillAlertEvent(
			ThornhillConstructEvent event)
	{
		return (ThornhillAlertEvent) event;
	}
}
