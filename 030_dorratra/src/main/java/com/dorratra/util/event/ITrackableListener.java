package com.dorratra.util.event;

/**
 * A listener that a ListenerTracker can hold and hand events to.
 */
public interface ITrackableListener
{
	/**
	 * Handles one event, normally by its class and event IDs.
	 *
	 * @throws BadEventException if the event is not one this listener handles
	 */
	public void handleEvent(AListenerEvent event) throws BadEventException;

	/**
	 * @return a name for this listener in logs
	 */
	public String getTrackableListenerName();
}
