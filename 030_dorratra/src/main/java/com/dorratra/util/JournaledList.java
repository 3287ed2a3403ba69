package com.dorratra.util;

import com.dorratra.util.event.EventMarkedQueue;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.InvalidEventMarkerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A list that keeps its past contents by event marker: each change is recorded under the marker of
 * the event that announces it, and the list can be read as it was at any marker still inside the aging
 * window. The methods without a marker work on the latest contents.
 */
public class JournaledList
{
	private final EventMarkedQueue fContents;

	private List fLatest = Collections.EMPTY_LIST;

	/**
	 * @param initialEventMarker the marker from which the list is empty
	 */
	public JournaledList(EventMarker initialEventMarker, long agingWindowInMilliseconds)
	{
		fContents = new EventMarkedQueue(agingWindowInMilliseconds);
		fContents.add(initialEventMarker, fLatest);
	}

	/**
	 * Replaces the whole contents from the given marker on.
	 */
	public synchronized void setContents(EventMarker eventMarker, List contents)
	{
		record(eventMarker, new ArrayList(contents));
	}

	public synchronized void add(EventMarker eventMarker, int index, Object element)
	{
		List contents = new ArrayList(fLatest);
		contents.add(index, element);
		record(eventMarker, contents);
	}

	/**
	 * @return the element removed
	 */
	public synchronized Object remove(EventMarker eventMarker, int index)
	{
		List contents = new ArrayList(fLatest);
		Object removed = contents.remove(index);
		record(eventMarker, contents);
		return removed;
	}

	public synchronized Object get(EventMarker eventMarker, int index) throws InvalidEventMarkerException
	{
		return contentsAt(eventMarker).get(index);
	}

	public synchronized int size(EventMarker eventMarker) throws InvalidEventMarkerException
	{
		return contentsAt(eventMarker).size();
	}

	/**
	 * @return an iterator over the contents as they were at the marker (it cannot remove)
	 */
	public synchronized Iterator iterator(EventMarker eventMarker) throws InvalidEventMarkerException
	{
		return contentsAt(eventMarker).iterator();
	}

	public synchronized Object get(int index)
	{
		return fLatest.get(index);
	}

	public synchronized int size()
	{
		return fLatest.size();
	}

	public synchronized int indexOf(Object element)
	{
		return fLatest.indexOf(element);
	}

	private void record(EventMarker eventMarker, List contents)
	{
		fLatest = Collections.unmodifiableList(contents);
		fContents.add(eventMarker, fLatest);
	}

	private List contentsAt(EventMarker eventMarker) throws InvalidEventMarkerException
	{
		return (List) fContents.get(eventMarker);
	}
}
