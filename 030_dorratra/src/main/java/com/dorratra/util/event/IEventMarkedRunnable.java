package com.dorratra.util.event;

/**
 * Work that an event pump runs on its own thread, in turn with the events posted to it.
 */
public interface IEventMarkedRunnable
{
	/**
	 * @param eventMarker the pump's current marker: the state of the world this work sees
	 */
	public void IEventMarkedRunnable_run(EventMarker eventMarker);
}
