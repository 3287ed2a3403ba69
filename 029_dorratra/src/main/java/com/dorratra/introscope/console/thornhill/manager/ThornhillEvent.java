/*
 * Base server event type for console notifications; it only forwards construction to ESEEvent.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.spec.server.event.ESEEvent;

public class ThornhillEvent 
	extends ESEEvent
	{

	private static final long serialVersionUID = -6037738897583432595L;

	/**
	 * Copy constructor for subclasses.
	 */
	public ThornhillEvent (ESEEvent serverEvent) {
		super(serverEvent);
	}

	public ThornhillEvent(int classID, int eventID) {
		super(classID, eventID);
	}
}
