package com.dorratra.introscope.console.thornhill.manager.reporting;

import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;

/**
 * Manager event adapter with a typed cast for report template events.
 */
public class ReportTemplateManagerEventAdapter extends GizmoManagerEventAdapter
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
