package com.dorratra.introscope.console.thornhill.manager.reporting;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;

/**
 * Construct event adapter with a typed cast for report template events.
 *
 */
public class ThornhillReportTemplateEventAdapter extends ConstructEventAdapter
{
	/**
	 * Casts the given event to its report template type.
	 * 
	 * @param event
	 * @return the event as a ThornhillReportTemplateEvent
	 */
	public ThornhillReportTemplateEvent castThornhillEventToThornhillReportTemplateEvent(ThornhillConstructEvent event) 
	{
			// Throws ClassCastException for any other event type. A null event is returned as
			// null.
			return (ThornhillReportTemplateEvent)event;
	}
}
