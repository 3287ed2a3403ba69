package com.dorratra.util.event;

import com.dorratra.util.text.LocalizedMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers a value by the event marker from which it held: get(marker) answers the value that was
 * current when that marker's event was posted. Values whose successor is older than the aging window
 * (counted back from the newest entry's time) are dropped, so markers from before that time can no
 * longer be answered.
 */
public class EventMarkedQueue
{
	private final long fAgingWindowInMilliseconds;

	/** EventMarker, value pairs in marker order. */
	private final List<Object[]> fEntries = new ArrayList<Object[]>();

	public EventMarkedQueue(long agingWindowInMilliseconds)
	{
		fAgingWindowInMilliseconds = agingWindowInMilliseconds;
	}

	/**
	 * Records the value that holds from the given marker on (null is a value too).
	 */
	public synchronized void add(EventMarker eventMarker, Object value)
	{
		int index = fEntries.size();
		while (index > 0 && marker(index - 1).compareTo(eventMarker) > 0)
		{
			index--;
		}
		if (index > 0 && marker(index - 1).equals(eventMarker))
		{
			fEntries.set(index - 1, new Object[] { eventMarker, value });
		}
		else
		{
			fEntries.add(index, new Object[] { eventMarker, value });
		}
		age();
	}

	/**
	 * @return the value that held at the given marker
	 * @throws InvalidEventMarkerException if the marker is older than every value still held
	 */
	public synchronized Object get(EventMarker eventMarker) throws InvalidEventMarkerException
	{
		if (fEntries.isEmpty() || eventMarker == null || eventMarker.compareTo(marker(0)) < 0)
		{
			throw new InvalidEventMarkerException(new LocalizedMessage("No value is held for event marker " + eventMarker));
		}
		int index = fEntries.size() - 1;
		while (marker(index).compareTo(eventMarker) > 0)
		{
			index--;
		}
		return fEntries.get(index)[1];
	}

	/**
	 * @return the newest value, or null if none was added
	 */
	public synchronized Object getLatest()
	{
		return fEntries.isEmpty() ? null : fEntries.get(fEntries.size() - 1)[1];
	}

	private EventMarker marker(int index)
	{
		return (EventMarker) fEntries.get(index)[0];
	}

	private void age()
	{
		long oldestKept = marker(fEntries.size() - 1).getEventTimestamp() - fAgingWindowInMilliseconds;
		// an entry goes once its successor was already in force before the window began
		while (fEntries.size() > 1 && marker(1).getEventTimestamp() < oldestKept)
		{
			fEntries.remove(0);
		}
	}
}
