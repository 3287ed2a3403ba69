/*
 * Listener adapter typed for image events, with a helper that downcasts a generic ThornhillEvent;
 * any other event subclass throws ClassCastException.
 */
package com.dorratra.introscope.console.thornhill.manager.image;

import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;

public class ImageManagerEventAdapter extends GizmoManagerEventAdapter<ThornhillImageEvent> {
	public ImageManagerEventAdapter() {
		super();
	}

    public ThornhillImageEvent castThornhillEventToThornhillImageEvent(ThornhillEvent event) {
		return (ThornhillImageEvent) event;
	}
}
