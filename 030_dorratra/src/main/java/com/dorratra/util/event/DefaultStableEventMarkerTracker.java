package com.dorratra.util.event;

/**
 * Keeps an event pump's last stable marker: the marker of the last event (or work) that the pump has
 * completely handed out. Every event that is still to come carries a later marker.
 */
public class DefaultStableEventMarkerTracker
{
	private EventMarker fLastStableEventMarker = new EventMarker(0, System.currentTimeMillis());

	public synchronized EventMarker getLastStableEventMarker()
	{
		return fLastStableEventMarker;
	}

	public synchronized void noticeStableEventMarker(EventMarker eventMarker)
	{
		if (eventMarker.compareTo(fLastStableEventMarker) > 0)
		{
			fLastStableEventMarker = eventMarker;
		}
	}
}
