/*
 * Adapter typed as IThornhillMapEntityAlertListener, plus a helper that narrows construct events
 * to ThornhillMapEntityAlertEvent.
 */
package com.dorratra.introscope.console.thornhill.manager.mapentityalert;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;

public class ThornhillMapEntityAlertEventAdapter extends ConstructEventAdapter implements IThornhillMapEntityAlertListener {

	public ThornhillMapEntityAlertEventAdapter() {
		super();
	}

	/**
	 * Plain cast: null stays null, and any other event type throws ClassCastException.
	 */
	public ThornhillMapEntityAlertEvent castThornhillEventToThornhillMapEntityAlertEvent(ThornhillConstructEvent e) {
		return (ThornhillMapEntityAlertEvent) e;
	}

}
